/*
 * Adapts the ONS MessageListener so subclasses only write handle; consume turns a normal return
 * into a commit and any thrown Exception into a redelivery request.
 */
package com.cyvonix.mq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConsumeListener implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(ConsumeListener.class);

    /**
     * 处理消息
     */
    protected abstract void handle(Message message, ConsumeContext consumeContext);

    /**
     * 消费
     *
     * @param message      Message
     * @param consumeContext ConsumeContext
     * @return Action
     */
    public Action consume(Message message, ConsumeContext consumeContext) {
        try {
            handle(message, consumeContext);
            return Action.CommitMessage;
        } catch (Exception ex) {
            // Any Exception from handle is logged and answered with ReconsumeLater so the broker
            // redelivers the message; an Error is not caught here and propagates.
            log.error(ex.getMessage(), ex);
            return Action.ReconsumeLater;
        }
    }
}
