/*
 * Listens on the subscription email queue, splits each message into recipient, amount and
 * transaction id, and has EmailService send a plain-text payment confirmation.
 */
package com.welvabex.wihemailservice.consumer;

import com.welvabex.wihemailservice.config.RabbitMqConfig;
import com.welvabex.wihemailservice.service.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Service;

@Service
public class SubscriptionEmailConsumer {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionEmailConsumer.class);

    private final EmailService emailService;

    public SubscriptionEmailConsumer(EmailService emailService) {
        this.emailService = emailService;
    }

    @RabbitListener(queues = RabbitMqConfig.SUBSCRIPTION_EMAIL_QUEUE)
    public void consumeSubscriptionEmail(String message) {
        logger.info("Received subscription email message: {}", message);

        // Expected format: email+amount+transactionId
        String[] parts = message.split("\\+(?=[^+]*(\\+[^+]*)?$)"); // the email may hold a +: split at the last two
        String email = parts[0];
        String amount = parts[1];
        String transactionId = parts[2];

        emailService.sendSubscriptionConfirmation(email, amount, transactionId);
    }
}
