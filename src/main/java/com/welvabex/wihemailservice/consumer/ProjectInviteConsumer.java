/*
 * Listens on the project-invite queue, splits each message into inviter email, invited email and
 * organisation name, and passes them to EmailService to send the invitation.
 */
package com.welvabex.wihemailservice.consumer;

import com.welvabex.wihemailservice.config.RabbitMqConfig;
import com.welvabex.wihemailservice.service.EmailService;

import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Service;

@Service
public class ProjectInviteConsumer {
    private final EmailService emailService;

    public ProjectInviteConsumer(EmailService emailService) {
        this.emailService = emailService;
    }

    @RabbitListener(queues = RabbitMqConfig.PROJECT_INVITE_QUEUE)
    public void consumeProjectInvite(String message) {
        System.out.println("📨 Received project invite message: " + message);
        // expected format:
        // inviterEmail+invitedUserEmail+organisationName
        String[] parts = message.split("(?<=@[^+]*)\\+", 3); // split at the + after each email's domain
        String inviterEmail = parts[0];
        String invitedUserEmail = parts[1];
        String organisationName = parts[2];

        emailService.sendInviteEmail(inviterEmail, invitedUserEmail, organisationName);
    }
}
