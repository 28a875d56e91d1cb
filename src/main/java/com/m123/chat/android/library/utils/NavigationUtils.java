/*
 * Maps a pair of main-page and sub-page codes to a screen title string and to whether the menu is
 * shown, and formats titles for display. Both lookups are pure branching on the two ints and read
 * only string resources. Pairs they do not list fall back to an empty title or to a hidden menu.
 */
package com.m123.chat.android.library.utils;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

public class NavigationUtils {

    /**
     * The sub-page code alone does not decide the title: sub-page 5 gives the search title under
     * main pages 3 and 8, and sub-page 12 gives a title only under main page 11. Under main page
     * 8, sub-pages 4 and 5 both give the search title.
     */
    public static String getTitle(int currentMainPage, int currentSubPage){
        if(currentMainPage == 3){
            if(currentSubPage == 1){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleConnected);
            } else if(currentSubPage == 0){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleMan);
            } else if(currentSubPage == 2){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleWoman);
            } else if(currentSubPage == 5){
                return ChatApplication.getInstance().getString(R.string.searchFragmentTitle);
            } else if(currentSubPage == 8){
                return ChatApplication.getInstance().getString(R.string.chatFragmentTitle);
            } else if(currentSubPage == 10){
                return ChatApplication.getInstance().getString(R.string.contactFragementTitle);
            } else if(currentSubPage == 9){
                return ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
            }
        } else if(currentMainPage == 12){
            if(currentSubPage == 1){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleConnected);
            } else if(currentSubPage == 0){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleMan);
            } else if(currentSubPage == 2){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleWoman);
            }
        } else if(currentMainPage == 5){
            if(currentSubPage == 4){
                return ChatApplication.getInstance().getString(R.string.searchFragmentTitle);
            }
        } else if(currentMainPage == 8){
            if(currentSubPage == 6){
                return ChatApplication.getInstance().getString(R.string.newMessagesFragmentTitle);
            } else if(currentSubPage == 7){
                return ChatApplication.getInstance().getString(R.string.dialogsFragmentTitle);
            } else if(currentSubPage == 3){
                return ChatApplication.getInstance().getString(R.string.profileFragmentTitle);
            } else if(currentSubPage == 1){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleConnected);
            } else if(currentSubPage == 0){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleMan);
            } else if(currentSubPage == 2){
                return ChatApplication.getInstance().getString(R.string.usersFragmentTitleWoman);
            } else if(currentSubPage == 5){
                return ChatApplication.getInstance().getString(R.string.searchFragmentTitle);
            } else if(currentSubPage == 10){
                return ChatApplication.getInstance().getString(R.string.contactFragementTitle);
            } else if(currentSubPage == 4){
                return ChatApplication.getInstance().getString(R.string.searchFragmentTitle);
            } else if(currentSubPage == 9){
                return ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
            }
        } else if(currentMainPage == 9){
            if(currentSubPage == 8){
                return ChatApplication.getInstance().getString(R.string.chatFragmentTitle);
            }
        } else if(currentMainPage == 11){
            if(currentSubPage == 12){
                return ChatApplication.getInstance().getString(R.string.settingsFragmentTitle);
            }
        }

        // Reached for every pair not matched above, including a known main page with an unlisted
        // sub-page, for example main 5 with sub 1.
        return "";
    }

    /**
     * The result is a boxed Boolean that is never null, so callers may unbox it directly.
     */
    public static Boolean isMenuVisible(int currentMainPage, int currentSubPage){
        if(currentMainPage == 3){
            if(currentSubPage == 1
                    || currentSubPage == 0
                    || currentSubPage == 2
                    || currentSubPage == 8) {
                return true;
            }
        } else if(currentMainPage == 12){
            if(currentSubPage == 1
                    || currentSubPage == 0
                    || currentSubPage == 2){
                return true;
            }
        } else if(currentMainPage == 8){
            // Main page 8 is checked by exclusion: every sub-page except 6, 7 and 3 shows the
            // menu, including codes no title exists for, such as 11.
            if(currentSubPage != 6
                    && currentSubPage != 7
                    && currentSubPage != 3){
                return true;
            }
        } else if(currentMainPage == 9){
            if(currentSubPage == 8){
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty title gives null. Otherwise the upper-cased text is wrapped in a bold tag
     * and parsed, so "Chat" comes out as a bold "CHAT".
     */
    public static Spanned getBoldAndUpperCaseScreenTitle(String screenTitle){
        return !TextUtils.isEmpty(screenTitle) ? HtmlCompat.fromHtml("<b>" + screenTitle.toUpperCase() + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY) : null;
    }
}
