/*
 * Keeps a polled count of new messages and a filtered list of new-message dialogs for the UI. The
 * constructor starts a background poll of the message counter, and successful polls trigger
 * refreshNewMessages. That method loads the dialogs off the main thread, orders and filters them
 * with filterUsers, and publishes the same list to both a LiveData and a Subject. Every
 * subscription goes into one CompositeDisposable, which onCleared clears, so the poll runs for the
 * lifetime of the view model.
 */
package com.m123.chat.android.library.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

import timber.log.Timber;

public class MessageViewModel extends ViewModel {
    /**
     * Holds the poll and every refresh, so clearing it stops them all at once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private MutableLiveData<List<Dialog>> messageLiveData = new MutableLiveData<>();
    /**
     * A PublishSubject, so a subscriber only sees lists emitted after it subscribes; the LiveData
     * beside it keeps the latest list for observers that arrive later.
     */
    private Subject<List<Dialog>> messageCountSubject = PublishSubject.create();
    /**
     * Starts at 0; this class writes it only through setMessageCountValue, and the poll only reads
     * it to decide whether to refresh.
     */
    private MutableLiveData<Integer> messageCountLiveData = new MutableLiveData<>(0);

    /**
     * Counts successful polls; see the worked sequence in the poll subscriber.
     */
    private int messageCountCalls = 0;

    public MessageViewModel() {
        initNewMessageCounter();
    }

    public Integer getMessageCountValue() {
        return messageCountLiveData.getValue();
    }

    public void setMessageCountValue(Integer value) {
        messageCountLiveData.setValue(value);
    }

    /**
     * Fetches new-message dialogs on the io scheduler and handles the result on the main thread,
     * where LiveData.setValue may be called; a result that is not a Success changes nothing.
     */
    public void refreshNewMessages() {
        disposables.add(Single.fromCallable(new Callable<ChatResult<ArrayList<Dialog>>>() {
            @Override
            public ChatResult<ArrayList<Dialog>> call() throws Exception {
                return ChatApplication.getInstance().getManager().getNewMessages();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<ChatResult<ArrayList<Dialog>>>() {
            @Override
            public void accept(ChatResult<ArrayList<Dialog>> result) throws Exception {
                if (result instanceof Success) {
                    List<Dialog> filteredDialogs=filterUsers(((Success<ArrayList<Dialog>>) result).getData());

                    // The subject and the LiveData receive the same list instance.
                    messageCountSubject.onNext(filteredDialogs);
                    messageLiveData.setValue(filteredDialogs);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                Timber.d("Error during refresh messages $it");
            }
        }));
    }

    // Online users first, then offline users if the configuration allows them
    private List<Dialog> filterUsers(ArrayList<Dialog> dialogs){
        ArrayList<Dialog> users = new ArrayList<>();
        ArrayList<Dialog> onlineUsers = new ArrayList<>();
        ArrayList<Dialog> offlineUsers = new ArrayList<>();

        boolean isOfflineProfile = ChatApplication.getInstance().getManager().getConfiguration().isOfflineAllowed();

        // A null or empty input yields an empty list, and null entries are skipped; offline
        // dialogs are dropped unless the configuration allows them.
        if (dialogs != null && dialogs.size() > 0) {
            for (Dialog dialog : dialogs) {
                if (dialog != null) {
                    if (dialog.getOtherUser().getConnected()) {
                        onlineUsers.add(dialog);
                    } else {
                        if (isOfflineProfile) {
                            offlineUsers.add(dialog);
                        }
                    }
                }
            }
        }

        // Adding the offline ones first and then inserting the online list at index 0 keeps each
        // group's order, e.g. online A, C and offline B give A, C, B.
        users.addAll(offlineUsers);
        users.addAll(0, onlineUsers);

        return users;
    }

    private void initNewMessageCounter() {
        Flowable<ChatResult<Integer>> observable = Flowable.fromCallable(new Callable<ChatResult<Integer>>() {
            @Override
            public ChatResult<Integer> call() throws Exception {
                return ChatApplication.getInstance().getManager().getNewMessagesCounter();
            }
        })
        .repeatWhen(new Function<Flowable<Object>, Flowable<Long>>() {
            @Override
            public Flowable<Long> apply(Flowable<Object> flowable) throws Exception {
                // Each completion of the one-shot callable is mapped to a timer whose end
                // resubscribes it, so the counter is fetched again; the timer length is picked by
                // the type of the completion signal object, with 5 seconds when it matches neither
                // check.
                return flowable.flatMap(new Function<Object, Flowable<Long>>() {
                    @Override
                    public Flowable apply(Object o) throws Exception {
                        if (o instanceof Success) {
                            return Flowable.timer(10, TimeUnit.SECONDS);
                        } else if (o instanceof Error) {
                            return Flowable.timer(15, TimeUnit.SECONDS);
                        }
                        return Flowable.timer(5, TimeUnit.SECONDS);
                    }
                });
            }
        })
        .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            @Override
            public Publisher<?> apply(Flowable<Throwable> flowable) throws Exception {
                // Each error is re-emitted after 15 seconds, which resubscribes the whole chain,
                // so a failing fetch is retried instead of ending the poll.
                return flowable.delay(15, TimeUnit.SECONDS);
            }
        });
        disposables.add(observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ChatResult<Integer>>() {
                    @Override
                    public void accept(ChatResult<Integer> result) throws Exception {
                        if (result instanceof Success) {
                            // The counter goes up twice per success, here and in the test below,
                            // so the tested values are 1, 3, 5, 7 and so on; 5, 15, 25 pass,
                            // giving a full refresh on the 3rd, 8th and 13th success and every
                            // fifth one after.
                            messageCountCalls++;
                            if (messageCountCalls++ % 5 == 0) {
                                refreshNewMessages();
                            }

                            // Also refreshes whenever the polled count differs from the value
                            // stored in messageCountLiveData; both checks can fire on the same
                            // poll.
                            if (!Objects.equals(messageCountLiveData.getValue(), ((Success<Integer>) result).getData())) {
                                refreshNewMessages();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        Timber.d("Error during refresh messages count $it");
                    }
                }));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposes the poll and any refresh still running, so no callback touches this view model
        // after it is cleared.
        disposables.clear();
    }

    public MutableLiveData<List<Dialog>> getMessageLiveData() {
        return messageLiveData;
    }

    public Subject<List<Dialog>> getMessageCountSubject() {
        return messageCountSubject;
    }

    public MutableLiveData<Integer> getMessageCountLiveData() {
        return messageCountLiveData;
    }
}
