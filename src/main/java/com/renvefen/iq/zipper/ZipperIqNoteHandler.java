/*
 * Sends a text note as SMS to a user's mobile phone numbers. It looks up the recipient in the
 * HrCache singleton, splits the stored phone field on commas, and builds one SMS record per
 * number. The whole batch is handed to SmsProxy in a single call. Every path returns null, so the
 * request gets no reply.
 */
package com.renvefen.iq.zipper;

import com.e3.model.hr.HrCache;
import com.e3.model.sms.SmsProxy;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.SmsBase;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @description:发送短信
 */
public class ZipperIqNoteHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqNoteHandler.class);
	
	public ZipperIqNoteHandler(){
		this.xmln = "spark:note";
	}

	@Override
	public Iq handlIq(Iq pocket) throws Exception {
		// Sender id, recipient user id and note text are all taken from children of the request
		// element.
		String sendId = pocket.getElement().elementText("sendid");
		String userId = pocket.getElement().elementText("userid");
		String note = pocket.getElement().elementText("note");
		HrUser user = HrCache.getInstance().getUser(userId);
		// An unknown user or a user with no phone field ends the request after a debug log, and
		// nothing is sent.
		if (user == null || user.getMobilePhone() == null) {
			log.debug("未找到用户手机号：" + userId);
			return null;
		}
		String mobilePhone = user.getMobilePhone();
		// "111,222" yields two numbers and two SMS records; entries are not trimmed, so "111, 222"
		// keeps the leading space in the second number.
		String mobilePhones[] = mobilePhone.split(",");
		SmsProxy proxy = new SmsProxy(null);
		log.debug("开始发送sms短信");
		List<SmsBase> smses = new ArrayList<SmsBase>();
		for(String phone : mobilePhones){
			log.debug("手机号为：" + phone);
			SmsBase sms = new SmsBase();
			// Each record gets its own random UUID, so one note sent to two numbers produces two
			// distinct rows.
			sms.setFid(UUID.randomUUID().toString());	//主键
			sms.setSenderid(sendId);		//发送帐号
			sms.setSendDate(new Date());	//发送时间
			sms.setPhoneNumbers(phone);		//手机号
			sms.setRelativeId(userId);		//收件人
			sms.setContent(note);			//内容
			// Push, receive and send flags all start false.
			sms.setIsPush(false);			//是否推送
			sms.setIsReceive(false);		//是否接收
			sms.setIsSend(false);			//是否发送
			smses.add(sms);
		}
		proxy.sendSmses(smses);
		return null;
	}
}
