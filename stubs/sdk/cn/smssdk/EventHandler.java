/*
 * Stand-in for the SMS verification code SDK (no registry here serves it; no text message can be
 * sent here): it makes a code for the phone and writes it to the log, as the message a phone would get.
 */
package cn.smssdk;

public class EventHandler {

	public void afterEvent(int event, int result, Object data) {
	}
}
