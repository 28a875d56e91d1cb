/*
 * Parses dialogs, each with its messages, the other user, contents and dating information, keeping
 * one field per nesting level instead of a stack. startElement opens a new object when its wrapper
 * tag begins. endElement offers each closed element to every open object through inherited
 * setters, then attaches a finished object to its parent when its wrapper closes and resets the
 * field. Contents gathered while a message is open become that message's contents; those gathered
 * under otheruser supply the user's single content.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxDialogsHandler extends SaxHandler {

    private final ArrayList<Dialog> dialogs = new ArrayList<>();

    private Dialog dialog = null;

    /**
     * Messages of the current dialog; replaced by a new list when the dialog closes, so each saved
     * dialog keeps its own list.
     */
    private List<Message> messages = new ArrayList<>();

    private Message message = null;

    /**
     * Shared by messages and the other user: whichever of those closes next takes the contents
     * gathered so far.
     */
    private List<Content> contents = new ArrayList<>();

    private Content content = null;

    private User user = null;

    private DatingInformations datingInformations = null;

    public ArrayList<Dialog> getDialogs() {
        return dialogs;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("dialogs")) {
            dialog = new Dialog();
        } else if (localName.equalsIgnoreCase("messages")) {
            message = new Message();
        } else if (localName.equalsIgnoreCase("otheruser")) {
            user = new User();
        } else if (localName.equalsIgnoreCase("contents")) {
            content = new Content();
        } else if (localName.equalsIgnoreCase("datingInformations")) {
            datingInformations = new DatingInformations();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Elements inside a content block belong to the content, not to the user or message
        if (user != null && content == null) {
            setUserAttributes(user, localName);
        }
        if (content != null) {
            setContentAttributes(content, localName);
        }
        if (message != null && content == null) {
            setMessageAttributes(message, localName);
        }
        // Dating fields are offered independently, so while a user is open and no content is, a
        // closing tag reaches both the user and the dating setters.
        if (datingInformations != null) {
            setDatingAttributes(datingInformations, localName);
        }
        // A closing dialogs tag attaches the messages and other user, then resets both for the
        // next dialog; this check stands apart from the else-if chain below.
        if (localName.equalsIgnoreCase("dialogs")) {
            dialog.setMessages(messages);
            dialog.setOtherUser(user);
            dialogs.add(dialog);
            dialog = null;
            messages = new ArrayList<>();
            user = null;
        }
        if (localName.equalsIgnoreCase("messages")) {
            // Guards a closing messages tag seen without an open message, which would otherwise
            // add null.
            if (message != null) {
                message.setContents(contents);
                messages.add(message);
                message = null;
                contents = new ArrayList<>();
            }
        } else if (localName.equalsIgnoreCase("datingInformations")) {
            // Dating information outside an open user is discarded when its wrapper closes.
            if (user != null) {
                user.setDatingInformations(datingInformations);
            }
            datingInformations = null;
        } else if (localName.equalsIgnoreCase("contents")) {
            // The finished content goes into the shared list; it is attached later when a message
            // or the other user closes.
            contents.add(content);
            content = null;
        } else if (localName.equalsIgnoreCase("otheruser")) {
            // Only the first content under otheruser is kept; with two contents the user gets the
            // first, and the list is then replaced so the next message starts empty.
            if (contents != null && contents.size() > 0) {
                if (user != null) {
                    user.setContent(contents.get(0));
                }
            }
            contents = new ArrayList<>();
        }
        buffer = null;
    }

}
