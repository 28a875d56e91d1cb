package com.m123.chat.android.library.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.Phone;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.utils.result.Success;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Two members on the chat server, through Manager as the screens call it: accounts, logins,
 * a search, and one message with its counter and read state.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private Manager member(String pseudo, int sex) {
        Manager manager = new Manager(Phone.app().getString(R.string.HTTP_CONFIGURATION_ID));
        assertEquals(0, manager.getConfigurationApplication());
        assertEquals(0, manager.createProfile(pseudo, "secret12", pseudo + "@mail.test", sex,
                new GregorianCalendar(1994, 3, 2).getTime(), "FRA", "75", false, 3, 1, 0, false).getErrorCode());
        assertEquals(0, manager.login(pseudo, "secret12"));
        assertEquals(0, manager.connectToLive(null, null));
        return manager;
    }

    @Test
    public void twoMembersFindEachOtherAndExchangeAMessage() {
        Phone.boot();
        Manager nadia = member("Nadia", 1);
        Manager omar = member("Omar", 0);

        CriteriaUser criteria = new CriteriaUser();
        criteria.setMax(20);
        criteria.setGender(1);
        criteria.setAgeMin(18);
        criteria.setAgeMax(99);
        criteria.setNickname("Nadia");
        criteria.setCountryISO3("FRA");
        assertEquals(0, omar.getProfiles(0, criteria));
        User found = omar.getProfilesByCriteria().get(0);
        assertEquals("Nadia", found.getNickname());
        assertEquals(1, omar.getProfilesByCriteria().size());

        List<Integer> sent = new ArrayList<>();
        Dialog dialog = new Dialog();
        dialog.setOtherUser(found);
        omar.setCurrentDialog(dialog);
        omar.sendMessage(new Handler(Looper.getMainLooper(), m -> sent.add(m.what)), "Hello Nadia", (Content) null);
        Phone.waitFor("message sent", () -> !sent.isEmpty());
        assertEquals(Constants.NOTIFICATION_MESSAGE_SENT, (int) sent.get(0));

        assertEquals(1, (int) ((Success<Integer>) nadia.getNewMessagesCounter()).getData());
        ArrayList<Dialog> dialogs = ((Success<ArrayList<Dialog>>) nadia.getNewMessages()).getData();
        com.m123.chat.android.library.bean.Message message = dialogs.get(0).getMessages().get(0);
        assertEquals("Hello Nadia", message.getText());
        assertFalse(message.getIsRead());

        nadia.markMessageAsRead(message.getId());
        Phone.waitFor("read", () -> ((Success<Integer>) nadia.getNewMessagesCounter()).getData() == 0);
        assertTrue(((Success<ArrayList<Dialog>>) nadia.getNewMessages()).getData().get(0).getMessages().get(0).getIsRead());
    }
}
