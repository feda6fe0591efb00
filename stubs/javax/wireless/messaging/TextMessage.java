/*
 * Stand-in for the phone's SMS API (JSR-120), which no registry serves here.
 * It is the stand-in for the paid SMS (billing) service: MicroEmulator opens no
 * sms: connection, so every send fails and each purchase stays unpaid.
 * Only the members that KeyHandler calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
