/*
 * Stand-in for the social sharing SDK (no registry here serves it, and the social apps are not
 * here): a platform's share hands its text and link to Android's own share (ACTION_SEND).
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {

	public static final String NAME = "WechatMoments";
}
