/*
 * Receives messages from the OTP queue, splits each into an email address and a code, and hands
 * both to EmailService to send the verification email.
 */
package com.welvabex.wihemailservice.consumer;

import com.welvabex.wihemailservice.config.RabbitMqConfig;
import com.welvabex.wihemailservice.service.EmailService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Service;

@Service
public class OtpConsumer {
    private final EmailService emailService;

    public OtpConsumer(EmailService emailService) {
        this.emailService = emailService;
    }

    @RabbitListener(queues = RabbitMqConfig.QUEUE)
    public void consumeMessage(String message){
        Logger logger = LoggerFactory.getLogger(OtpConsumer.class);
        logger.info("Receive message from queue");


        String[] parts = message.split("\\+(?=[^+]*$)"); // the email may hold a +: split at the last one
        String email = parts[0];
        String otp = parts[1];

        System.out.println("THIS IS INSIED THE OTP CONSUMER ");

        System.out.println("email: " + email);


        emailService.sentOtpEmail(email, otp);


    }
}
