/*
 * Receives the full joined text of each matching SMS.
 */
package utils;

public interface SmsListener {
    public void messageReceived(String messageText);
}
