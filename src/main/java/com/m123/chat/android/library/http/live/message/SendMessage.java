/*
 * Sends a chat message, either manually or automatically on behalf of another sender. The
 * constructors store the text, content and receiver pseudo, and build arguments through one shared
 * private helper. After the reply is parsed, afterParsing posts either a message-sent notification
 * or an error notification. The sent notification combines the server's message id and user with
 * the locally kept text and content.
 */
package com.m123.chat.android.library.http.live.message;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxSendMessageHandler;

import org.xml.sax.XMLReader;

public class SendMessage extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "dialog/messages/send";
	private static final String HTTP_FUNCTION_AUTO = "dialog/messages/send/auto";

	private final String text;
	private final Content content;
	private final String messageReceiverPseudo;
    /**
     * Set only by the automatic constructor. A non-empty value later marks the sent notification
     * as automatic.
     */
    private String senderPersistentId = null;
	
	private final SaxSendMessageHandler saxHandler = new SaxSendMessageHandler();
	
	/**
	 * Manual send to dialog/messages/send. recipientVolatileId is a nullable Long, and null leaves
	 * it out of the request.
	 */
	public SendMessage(String configurationId, Handler handler, String sessionIdentifier, Long recipientVolatileId, String recipientPersistentId, String text, long originalMessageId, Content content, String messageReceiverPseudo, short priority)
	{
        super(handler, HTTP_FUNCTION, sessionIdentifier, configurationId);
        this.text = text;
		this.content = content;
		this.messageReceiverPseudo = messageReceiverPseudo;
		addArguments(recipientVolatileId, recipientPersistentId, text, originalMessageId, content, priority);
	}

    /**
     * Automatic send to the auto function. The primitive volatile id is boxed, so it is never null
     * and is always sent, even when 0. senderIdentification is added before the other arguments.
     */
    public SendMessage(String configurationId, Handler handler, String sessionIdentifier,
                       long recipientVolatileId, String recipientPersistentId, String text,
                       long originalMessageId, Content content, String messageReceiverPseudo,
                       short priority, String senderPersistentId)
    {
        super(handler, HTTP_FUNCTION_AUTO, sessionIdentifier, configurationId);
        this.text = text;
        this.content = content;
        this.messageReceiverPseudo = messageReceiverPseudo;
        this.senderPersistentId = senderPersistentId;
        addArguments("senderIdentification", senderPersistentId);
        addArguments(Long.valueOf(recipientVolatileId), recipientPersistentId, text, originalMessageId, content, priority);
    }
	
	/**
	 * Private helper shared by both constructors. Its six parameters keep it apart from the
	 * two-argument name and value calls used inside it.
	 */
	private void addArguments(Long recipientVolatileId, String recipientPersistentId, String text, long originalMessageId, Content content, short priority) 
	{
		
		if (recipientVolatileId != null) {
			addArguments("recipientVolatileId", Long.toString(recipientVolatileId));
		}
		
		addArguments("recipientPersistentId", recipientPersistentId);
		// Text is wrapped in CDATA markers, and null or empty text becomes eight spaces. For
		// example "hi" gives <![CDATA[hi]]> and "" gives <![CDATA[        ]]>.
		addArguments("text", "<![CDATA[" + (TextUtils.isEmpty(text) ? "        " : text) + "]]>");
		
		// An originalMessageId of 0 or below is omitted.
		if (originalMessageId > 0) {
			addArguments("originalMessageId", Long.toString(originalMessageId));
		}
		
		if (content != null) {
			// Content is sent as base, id and type elements concatenated from its getters.
			addArguments("contents", "<base>"+ content.getBase() +"</base><id>"+ content.getId() +"</id><type>"+ content.getType() +"</type>"); 
		}
		
		// Priority is always sent, for example 1 becomes "1".
		addArguments("priority", Short.toString(priority));
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		// On success the bundle carries the parsed message id and user with the stored text, and
		// content only when it is not null.
		if (errorCode == 0) {
			Bundle params = new Bundle();
			params.putLong("messageId", saxHandler.getMessageId());
	        params.putString("messageText", text);
	        params.putParcelable("USER", saxHandler.getUser());
	        if (content != null) {
	            params.putParcelable("messageContents", content);
	        }
			// Only a non-empty sender id adds messageAutomatic; otherwise the key is absent.
			if (!TextUtils.isEmpty(senderPersistentId)) {
				params.putBoolean("messageAutomatic", true);
			}

			sendMessage(Constants.NOTIFICATION_MESSAGE_SENT, params);
		} else if (!TextUtils.isEmpty(messageReceiverPseudo)) {
			Bundle params = new Bundle();
			params.putString("messageReceiverPseudo", messageReceiverPseudo);
			sendMessage(errorCode, params);
		} else {
			sendMessage(errorCode);
		}
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
}
