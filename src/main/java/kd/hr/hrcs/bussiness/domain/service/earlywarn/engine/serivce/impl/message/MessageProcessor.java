/*
 * Runs the message step of an early-warning run through one lazily created instance. It checks
 * that the context and its warn scheme exist, then marks the context with the message action tag.
 * It gets a builder from MessageBuilderFactory and lets it assemble the messages, passing the
 * given EngineLog. A failed check stops the run with a business exception.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * @desc 处理消息
 */
public class MessageProcessor implements IMessageProcessor {

	/**
	 * Loaded from resources once, when the single instance is constructed, and reused for every
	 * call.
	 */
	private String ACTION_TAG_MESSAGE = ResManager.loadKDString("处理消息动作", "MessageProcessor_1",
			"hrmp-hrcs-warn-business", new Object[0]);

	private MessageProcessor() {
	};

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile MessageProcessor service = null;

	/**
	 * 获取单例对象
	 * 
	 * @return 单例对象
	 */
	public static MessageProcessor getInstance() {
		if (service == null) {
			synchronized (MessageProcessor.class) {
				if (service == null) {
					service = new MessageProcessor();
				}
			}
		}
		return service;
	}

	/**
	 * 1. 检查数据：预警上下文和预警方案不能为空
	 * <p>
	 * 2. 获取消息拼装实现类
	 * <p>
	 * 3. 拼装消息
	 * 
	 */
	@Override
	public void processMessage(EarlyWarnContext context, EngineLog log) {
		// 1. 校验数据，如果失败，抛出异常
		boolean vailed = validateData(context);
		// A null context, or a context without a warn scheme, ends the step here before any tag is
		// set or builder is chosen.
		if (!vailed) {
			throw new KDBizException(ResManager.loadKDString("预警消息解析失败。", "MessageProcessor_0",
					"hrmp-hrcs-warn-business", new Object[0]));

		}
		// 设置动作标记
		context.setActionTag(ACTION_TAG_MESSAGE);

		// 2. 获取消息拼装实现类
		IMessageBuilder builder = MessageBuilderFactory.getInstance().createMessageBuilder(context);

		// 3. 拼装消息
		builder.buildMessage(context, log);
	}

	/**
	 * 检查数据
	 */
	private boolean validateData(EarlyWarnContext context) {
		// 预警上下文对象不能为空
		if (context == null) {
			return false;
		}
		// The warn scheme is the only part of the context checked here.
		DynamicObject dynamicObject = context.getWarnScheme();
		if (dynamicObject == null) {
			return false;
		}
		return true;
	}

}
