/*
 * Thread that sends one text SMS through the Wireless Messaging API. The number is taken at
 * construction from the focused field of the canvas's page menu. In reply mode it is replaced by a
 * fixed number and port. On success it signals the canvas's send thread. On failure it closes the
 * connection; then in reply mode the book saves and exits, and otherwise it calls hideDialog with
 * false, signals the send thread and clears the canvas's reference to it.
 */
package prilavel.com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread
{

    public SmsSender(MessageCanvas messageCanvas, String message)
    {
        this.messageCanvas = messageCanvas;
        byteMessage = "";
        // The number is read now, so later edits to the field do not change the destination.
        phoneNumber = MessageCanvas.getPageMenu(messageCanvas).getFieldText(MessageCanvas.getPageMenu(this.messageCanvas).getFocusIndex());
        byteMessage = message;
    }

    public final void run()
    {
        try
        {
            if(connection != null)
            {
                connection.close();
                connection = null;
            }
            String s = "sms://" + phoneNumber;
            if(MessageCanvas.isReplyMode(messageCanvas))
            {
                phoneNumber = "30007654321100";
                s = "sms://" + phoneNumber + ":" + 38535;
            }
            connection = (MessageConnection)Connector.open(s);
            TextMessage textmessage = (TextMessage)connection.newMessage("text");
            System.out.println(" byteMessage  ---------- : " + byteMessage);
            textmessage.setPayloadText(byteMessage);
            connection.send(textmessage);
            connection.close();
            System.out.println("send ...");
            MessageCanvas.getSendThread(messageCanvas).signal();
            return;
        }
        catch (Exception e1)
        {
            // The close sits in its own try, so a failure there is only printed and the failure
            // handling below still runs.
            try
            {
                if(connection != null)
                    connection.close();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            if(MessageCanvas.isReplyMode(messageCanvas))
            {
                MessageCanvas.getBook(messageCanvas).saveAndExit();
                return;
            }
            e1.printStackTrace();
            MessageCanvas.hideDialog(messageCanvas, false);
            MessageCanvas.getSendThread(messageCanvas).signal();
            MessageCanvas.clearSendThread(messageCanvas, null);
            return;
        }
    }

    private final MessageCanvas messageCanvas;
    private String phoneNumber;
    private String byteMessage;
    private MessageConnection connection;
}
