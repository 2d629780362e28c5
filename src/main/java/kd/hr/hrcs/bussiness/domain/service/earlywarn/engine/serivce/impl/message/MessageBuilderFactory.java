/*
 * Hands out one lazily created factory that picks the message builder for an early-warning run
 * from the context's split-message flag. Without splitting, it returns the shared
 * NoSplitMessageNewBuilder instance.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * @desc 消息拼装工厂类
 */
@ExcludeFromJacocoGeneratedReport
public class MessageBuilderFactory {

	private MessageBuilderFactory() {
	}

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile MessageBuilderFactory service = null;

	/**
	 * 获取单例对象
	 *
	 * @return 单例对象
	 */
	public static MessageBuilderFactory getInstance() {
		if (service == null) {
			synchronized (MessageBuilderFactory.class) {
				// Checked again under the lock so that two threads racing past the first check
				// create only one instance.
				if (service == null) {
					service = new MessageBuilderFactory();
				}
			}
		}
		return service;
	}

	/**
	 * 创建消息拼装实例
	 * 
	 * @param context 预警上下文信息
	 * @return 消息拼装类实例
	 */
	public IMessageBuilder createMessageBuilder(EarlyWarnContext context) {

		context.getWarnScheme();

		// 允许拆分通知
		boolean isSplitMsg = context.isSplitMsg();
		if (isSplitMsg) {
			return null;
		} else {
			return NoSplitMessageNewBuilder.getInstance();
		}
	}
}
