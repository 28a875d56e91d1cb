/*
 * Loads images from URLs into ImageViews through a singleton that keeps two cache levels: static
 * LRU memory caches and files on disk named by the URL's hashCode. URLs carrying the
 * "MASTERSTORE=CONTENTMODERATION" marker go to the picture cache and directory, and all other URLs
 * go to the album ones. displayImage shows a memory hit at once; otherwise it shows a placeholder
 * and pushes a Task onto a shared stack. A single Downloader thread pops tasks newest-first,
 * resolves each one via getBitmap (disk, then network) and posts a BitmapDisplayer to the UI
 * thread. getInstance must run first because it is what creates the memory caches.
 */
package com.m123.chat.android.library.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.PictureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

import okhttp3.Request;

import timber.log.Timber;

public class PictureLoader {

  public static final String PICTURE_CACHE_DIRECTORY_NAME = "Picture";
  public static final String ALBUM_CACHE_DIRECTORY_NAME = "Album";

  /**
   * Static and created only in getInstance, so they are null before that, and every use checks for
   * null. Both caches measure their size in kilobytes.
   */
  private static LruCache<String, Bitmap> cachePicture;
  private static LruCache<String, Bitmap> cacheAlbum;
  private final File cacheDirectoryAlbum;
  private final File cacheDirectoryPicture;
  /**
   * volatile so that the double-checked lookup in getInstance sees a fully built object.
   */
  private volatile static PictureLoader instance;
  private final Queue queue;
  /**
   * Created by the first queueImage call and set back to null by shutdown, so the next queued
   * image starts a fresh thread.
   */
  private Downloader downloader = null;

  /**
   * Constructeur privé
   */
  private PictureLoader(Context context) {
    queue = new Queue();
    //Select external or internal storage based on availability
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      cacheDirectoryPicture = getAppSpecificExternalCacheDir(context, PICTURE_CACHE_DIRECTORY_NAME);
      cacheDirectoryAlbum = getAppSpecificExternalCacheDir(context, ALBUM_CACHE_DIRECTORY_NAME);
    } else {
      cacheDirectoryPicture = getAppSpecificInternalCacheDir(context, PICTURE_CACHE_DIRECTORY_NAME);
      cacheDirectoryAlbum = getAppSpecificInternalCacheDir(context, ALBUM_CACHE_DIRECTORY_NAME);
    }

    //Create cache directory if not exists
    if (!cacheDirectoryPicture.exists()) {
      cacheDirectoryPicture.mkdirs();
    }

    if (!cacheDirectoryAlbum.exists()) {
      cacheDirectoryAlbum.mkdirs();
    }

    // If mkdirs failed, these checks only log it. Later writes into the missing directory then
    // throw, and the network paths catch that and return null.
    if (!cacheDirectoryPicture.exists()) {
      Timber.i("PictureLoader cacheDirectory not exists");
    }

    if (!cacheDirectoryAlbum.exists()) {
      Timber.i("PictureLoader cacheDirectoryAlbum not exists");
    }
  }

  /**
   * Only drops the reference. The static memory caches and any running downloader thread are left
   * as they are, and the next getInstance replaces the caches.
   */
  public static void clearInstance() {
    instance = null;
  }

  // decode la photo stocke en cache
  private Bitmap decodeFile(File f, int xSizePx, int ySizePx) {
    try {
      BitmapFactory.Options boundsOptions = new BitmapFactory.Options();

      //decode image size
      boundsOptions.inJustDecodeBounds = true;
      try (FileInputStream fis = new FileInputStream(f)) {
        BitmapFactory.decodeStream(fis, null, boundsOptions);
      }

      int width_tmp = boundsOptions.outWidth;
      int height_tmp = boundsOptions.outHeight;
      int scale = 1;
      // Example: a 1000x800 file for 200x200 goes to 500x400 (scale 2), then 250x200 (scale 4),
      // then stops because 125 < 200. Unknown dimensions (-1) keep scale at 1.
      while (true) {
        if (width_tmp / 2 < xSizePx || height_tmp / 2 < ySizePx) {
          break;
        }
        width_tmp /= 2;
        height_tmp /= 2;
        scale *= 2;
      }

      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      // The scale is kept a power of two, the form BitmapFactory applies exactly for inSampleSize.
      decodeOptions.inSampleSize = scale;
      try (FileInputStream fis = new FileInputStream(f)) {
        return BitmapFactory.decodeStream(fis, null, decodeOptions);
      }
    } catch (IOException e) {
      return null;
    }
  }

  // Recupere la bitmap en prenant en compte la resolution de l'endroit d'affichage de la photo
  private Bitmap getBitmap(String url, int xSizePx, int ySizePx) {
    if (url == null) {
      return null;
    }
    Bitmap b;
    String filename = String.valueOf(url.hashCode());
    File f = null;

    if (isCachePicture(url)) {
      f = new File(cacheDirectoryPicture, filename);
    } else {
      f = new File(cacheDirectoryAlbum, filename);
    }

    b = decodeFile(f, xSizePx, ySizePx);

    //from SD cache
    if (b != null) {
      // A bitmap that is already in memory is not replaced, so earlier callers keep the same
      // instance.
      if (getImageFromMemoryCache(url) == null) {
        if (isCachePicture(url) && cachePicture != null) {
          cachePicture.put(url, b);
        } else if (cacheAlbum != null) {
          cacheAlbum.put(url, b);
        }
      }

      return b;
    }

    //from Web
    try {
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      Request request = builder.build();

      // Downloads with the shared OkHttp client, traced by Firebase Performance, and writes the
      // body to the cache file. The image is then decoded from that file so the same downsampling
      // applies to it. Any failure (network, null body, file write) is logged and the method
      // returns null, and BitmapDisplayer then shows a fallback drawable.
      InputStream is = FirebasePerfOkHttpClient.execute(ChatApplication.getInstance().getOkHttpClientInstance().newCall(request)).body().byteStream();
      OutputStream os = new FileOutputStream(f);
      PictureUtils.CopyStream(is, os);
      os.close();
      System.gc();

      b = decodeFile(f, xSizePx, ySizePx);
      if (b != null) {
        if (isCachePicture(url)) {
          if (cachePicture != null) {
            cachePicture.put(url, b);
          }
        } else {
          if (cacheAlbum != null) {
            cacheAlbum.put(url, b);
          }
        }

      }
      return b;
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return null;
  }

  // Tente de recuperer une bitmap depuis le cache memoire
  private Bitmap getImageFromMemoryCache(String url) {
    if (url != null) {
      if (isCachePicture(url) && cachePicture != null) {
        return cachePicture.get(url);
      } else if (cacheAlbum != null) {
        return cacheAlbum.get(url);
      }
    }
    return null;
  }

  // Recupere le singleton
  public static synchronized PictureLoader getInstance(Context context) {
    if (null == instance) {
      synchronized (PictureLoader.class) {
        if (null == instance) {
          instance = new PictureLoader(context.getApplicationContext());
          final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
          final int pictureCacheSize = maxMemory / 8;
          final int albumCacheSize = maxMemory / 8;

          cachePicture = new LruCache<String, Bitmap>(pictureCacheSize) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
              return bitmap.getByteCount() / 1024;
            }
          };

          cacheAlbum = new LruCache<String, Bitmap>(albumCacheSize) {
            @Override
            public int sizeOf(String key, Bitmap bitmap) {
              return bitmap.getByteCount() / 1024;
            }
          };
        }
      }
    }

    return instance;
  }

  /**
   * The match ignores case. A null or empty URL goes to the album side.
   */
  private boolean isCachePicture(String url) {
    return !TextUtils.isEmpty(url) && url.toUpperCase().contains("MASTERSTORE=CONTENTMODERATION");
  }

  // Ajoute une tache (image) au downloader
  private void queueImage(String url, ImageView imageView, int xSizePx, int ySizePx, int sex) {
    queue.clean(imageView);
    Task task = new Task(url, imageView, xSizePx, ySizePx, sex);

    synchronized (queue.picturesToDownload) {
      queue.picturesToDownload.push(task);
      queue.picturesToDownload.notifyAll();
    }

    // Start thread if it's not started yet
    if (downloader == null) {
      downloader = new Downloader();
      downloader.setPriority(4);
      downloader.start();
    }
  }

  // Vide le cache d'album
  public void clearAlbumCache() {

    if (cacheAlbum != null) {
      cacheAlbum.evictAll();
    }

    if (cacheDirectoryAlbum != null) {
      File[] files = cacheDirectoryAlbum.listFiles();
      if (files != null) {
        for (File f : files) {
          f.delete();
        }
      }
    }

    System.gc();
  }

  // Vide le cache de picture
  public void clearPictureCache() {

    if (cachePicture != null) {
      cachePicture.evictAll();
    }

    if (cacheDirectoryPicture != null) {

      File[] files = cacheDirectoryPicture.listFiles();

      if (files != null) {
        for (File f : files) {
          f.delete();
        }
      }
    }

    System.gc();
  }

  // Affiche l'image depuis le cache memoire ou la met en file de telechargement
  public void displayImage(String url, ImageView imageView, int xSizePx, int ySizePx, int sex) {
    Bitmap bitmap = getImageFromMemoryCache(url);
    if (bitmap != null && imageView != null) {
      //from Memory cache
      imageView.setImageBitmap(bitmap);
    } else {
      queueImage(url, imageView, xSizePx, ySizePx, sex);
      if (imageView != null) {
        imageView.setImageResource(R.drawable.pictureloading);
      }
    }
  }

  /**
   * Get the external app specific directory for a certain type of content
   */
  public File getAppSpecificExternalCacheDir(Context context, String directoryName) {
    return new File(context.getExternalCacheDir(), directoryName);
  }

  /**
   * Get the internal app specific directory for a certain type of content
   */
  public File getAppSpecificInternalCacheDir(Context context, String directoryName) {
    return new File(context.getCacheDir(), directoryName);
  }

  // Supprime une image du cache et du SD cache
  public void removeImageFromCaches(String url) {
    if (url != null) {
      String filename;
      if (isCachePicture(url) && cachePicture != null) {
        Bitmap bitmap = cachePicture.get(url);
        if (bitmap != null) {
          if (cachePicture != null) {
            cachePicture.remove(url);

            filename = String.valueOf(url.hashCode());
            File f = new File(cacheDirectoryPicture, filename);
            f.delete();
            if (f.exists()) {
              Timber.i("removeImageFromCache f cannot remove: " + f.getAbsolutePath());
            }
          }
          System.gc();
        }
      } else {
        if (cacheAlbum != null) {
          Bitmap bitmap = cacheAlbum.get(url);
          if (bitmap != null) {
            cacheAlbum.remove(url);

            filename = String.valueOf(url.hashCode());
            File f = new File(cacheDirectoryAlbum, filename);
            f.delete();
            if (f.exists()) {
              Timber.i("removeImageFromCache f cannot remove: " + f.getAbsolutePath());
            }
          }

          System.gc();
        }
      }
    }
  }

  // Met une image dans le SD cache mais ne l'affiche pas
  public void setImageInCache(String url, int xSizePx, int ySizePx) {
    if (getImageFromMemoryCache(url) == null && url != null) {
      try {
        Bitmap b = null;
        String filename = String.valueOf(url.hashCode());

        File f;
        if (isCachePicture(url)) {
          f = new File(cacheDirectoryPicture, filename);
        } else {
          f = new File(cacheDirectoryAlbum, filename);
        }

        if (f.exists()) {  //from local cache
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 4;
          b = BitmapFactory.decodeFile(f.getPath(), options);
        } else {  //from Web
          Request.Builder builder = new Request.Builder();
          builder.url(url);
          Request request = builder.build();

          InputStream is = FirebasePerfOkHttpClient.execute(ChatApplication.getInstance().getOkHttpClientInstance().newCall(request)).body().byteStream();
          OutputStream os = new FileOutputStream(f);
          PictureUtils.CopyStream(is, os);
          os.close();
          b = decodeFile(f, xSizePx, ySizePx);
        }

        if (b != null) {
          if (isCachePicture(url) && cachePicture != null) {
            cachePicture.put(url, b);
          } else if (cacheAlbum != null) {
            cacheAlbum.put(url, b);
          }
        }

      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  // Stoppe le donwnloader et vide le cache
  public void shutdown() {
    clearPictureCache();
    clearAlbumCache();
    if (downloader != null) {
      downloader.shutdown();
    }
    downloader = null;
  }

  /**
   * Task= a picture object that contains all information needed to download it from network
   */
  public static class Task {
    public String url;
    public ImageView imageView;

    int xSizePx;
    int ySizePx;
    public int sex;

    public Task(String url, ImageView imageView, int xSizePx, int ySizePx, int sex) {
      this.url = url;
      this.imageView = imageView;

      this.xSizePx = xSizePx;
      this.ySizePx = ySizePx;
      this.sex = sex;
    }
  }

  /**
   * Downloader, it isn't a AsyncTask. It's only a Thread
   */
  public class Downloader extends Thread {
    private boolean isRunning = false;

    @Override
    public void run() {
      String threadName = "images-downloader";
      this.setName(threadName);

      isRunning = true;
      while (true) {
        Task task = null;

        try {
          // Stop the thread or wait P picture is inserted
          if (!isRunning) {
            return;
          }
          // Waits only when empty. A wake-up that still finds the stack empty loops back, and the
          // thread ends there after shutdown.
          if (queue != null && queue.picturesToDownload != null && queue.picturesToDownload
              .isEmpty()) {
            // Waits on the stack's own monitor, which queueImage's notifyAll and shutdown's notify
            // both use to wake it.
            synchronized (queue.picturesToDownload) {
              queue.picturesToDownload.wait();
            }
          }

          // Stop the thread or get the P first picture
          if (queue == null || queue.picturesToDownload == null || queue.picturesToDownload
              .isEmpty()) {
            continue;
          }
          // Pops under the same lock that queueImage pushes under, because the two run on
          // different threads. The emptiness check is repeated inside the lock.
          synchronized (queue.picturesToDownload) {

            if (queue != null && queue.picturesToDownload != null && !queue.picturesToDownload
                .isEmpty()) {
              task = queue.picturesToDownload.pop();
            }
          }

          // if the P picture is not null start to downloading it
          if (task != null) {

            Bitmap bmp = getBitmap(task.url, task.xSizePx, task.ySizePx);
            if (task.imageView != null) {
              // A reused view may have been rebound to another URL while the download ran. In that
              // case the stale bitmap is not shown, though it stays cached.
              String tag = (String) task.imageView.getTag();
              if (tag != null && tag.equals(task.url)) {
                BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, task.imageView, task.sex);
                try {
                  // Posting needs an Activity context. Any failure here, such as a non-Activity
                  // context, is swallowed and the bitmap is simply not shown.
                  Activity activity = (Activity) task.imageView.getContext();
                  activity.runOnUiThread(bmpDisplayer);
                } catch (Exception e) {
                }
              }
            }
          }

          if (Thread.interrupted()) {
            return;
          }
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    /**
     * Only sets the flag and wakes a waiting thread. A task already being downloaded finishes
     * before the loop sees the flag.
     */
    public void shutdown() {

      isRunning = false;
      if (queue != null && queue.picturesToDownload != null) {
        synchronized (queue.picturesToDownload) {
          queue.picturesToDownload.notify();
        }
      }
    }
  }

  /**
   * Queue: contains stack of pictures to downLoad from network
   */
  public class Queue {

    Stack<Task> picturesToDownload = new Stack<Task>();

    public Queue() {
      super();
    }

    /**
     * The index advances only when no removal happens, so consecutive tasks for the same view are
     * all removed.
     */
    public void clean(ImageView view) {
      if (view != null && picturesToDownload != null && !picturesToDownload.isEmpty()) {
        for (int i = 0; i < picturesToDownload.size(); ) {
          try {
            if (!picturesToDownload.isEmpty() && picturesToDownload.get(i) != null
                && picturesToDownload.get(i).imageView != null && picturesToDownload.get(i).imageView
                .equals(view)) {
              picturesToDownload.remove(i);
            } else {
              ++i;
            }
          } catch (ArrayIndexOutOfBoundsException unused) {
          }
        }
      }
    }
  }

  /**
   * BitmapDisplayer: a Runnable used to set the downloaded bitmap on the ImageView in UI
   */
  public static class BitmapDisplayer implements Runnable {

    private final Bitmap bitmap;
    private final ImageView imageView;
    private final int sex;

    public BitmapDisplayer(Bitmap b, ImageView imgView, int sex) {
      bitmap = b;
      imageView = imgView;
      this.sex = sex;
    }

    @Override
    public void run() {
      if (imageView != null) {
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
        } else {
          switch (sex) {
            case Constants.USER_SEX_WOMAN:
            case Constants.USER_SEX_COUPLE:
              imageView.setImageResource(R.drawable.avatar_w);
              break;
            case Constants.USER_SEX_MAN:
              imageView.setImageResource(R.drawable.avatar_m);
              break;

            default:
              imageView.setImageResource(R.drawable.pictureloading);
              break;
          }
        }
      }
    }
  }

}
