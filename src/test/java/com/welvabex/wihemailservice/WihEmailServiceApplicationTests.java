/*
 * Tests a Spring Boot service that turns RabbitMQ messages into email: each test publishes a
 * plus-separated string to one exchange under a routing key, then reads the resulting mail from an
 * in-memory GreenMail SMTP server. The three routing keys cover a verification code, a
 * subscription receipt and a project invitation. A random id per test instance keeps recipient
 * addresses unique, awaitMail polls GreenMail until that recipient's message arrives, and textPart
 * descends to the first non-multipart body. Each test repeats its send with a plus sign inside the
 * address's local part, so payload parsing must still recover the whole address.
 */
package com.welvabex.wihemailservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.welvabex.wihemailservice.config.RabbitMqConfig;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class WihEmailServiceApplicationTests {

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own id
     * and its addresses match no other test's mail.
     */
    private final String id = UUID.randomUUID().toString();

    // The broker keeps what an earlier start declared: remove it, so that this start must declare it again.
    @BeforeAll
    static void deleteDeclarations() throws Exception {
        // Connects with the RabbitMQ client's default connection settings, independent of the
        // Spring context.
        try (Connection connection = new ConnectionFactory().newConnection(); Channel channel = connection.createChannel()) {
            channel.exchangeDelete(RabbitMqConfig.EXCHANGE);
            channel.queueDelete(RabbitMqConfig.QUEUE);
            channel.queueDelete(RabbitMqConfig.SUBSCRIPTION_EMAIL_QUEUE);
            channel.queueDelete(RabbitMqConfig.PROJECT_INVITE_QUEUE);
        }
    }

    @Test
    void otpMessageSendsHtmlVerificationMail() throws Exception {
        String email = "otp-" + id + "@example.com";
        // The payload is address, plus sign, code: here "otp-<id>@example.com+482913".
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.ROUTING_KEY, email + "+482913");

        MimeMessage mail = awaitMail(email);
        assertEquals("Your verification code", mail.getSubject());
        Part body = textPart(mail);
        assertTrue(body.isMimeType("text/html"));
        assertTrue(((String) body.getContent()).contains("482913"));

        // The local part now holds its own plus sign, so the payload carries an extra plus before
        // the separator, and the mail must still reach the full address with the right code.
        String plusAddressed = "otp+" + id + "@example.com";
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.ROUTING_KEY, plusAddressed + "+573104");
        assertTrue(((String) textPart(awaitMail(plusAddressed)).getContent()).contains("573104"));
    }

    @Test
    void subscriptionMessageSendsPlainTextConfirmation() throws Exception {
        String email = "subscription-" + id + "@example.com";
        // The payload is address, amount and transaction id joined by plus signs.
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.SUBSCRIPTION_ROUTING_KEY,
                email + "+499+TXN-" + id);

        MimeMessage mail = awaitMail(email);
        assertEquals("Subscription Successful", mail.getSubject());
        Part body = textPart(mail);
        assertTrue(body.isMimeType("text/plain"));
        String text = (String) body.getContent();
        assertTrue(text.contains("Amount: \u20b9499"));
        assertTrue(text.contains("Transaction ID: TXN-" + id));

        String plusAddressed = "subscription+" + id + "@example.com";
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.SUBSCRIPTION_ROUTING_KEY,
                plusAddressed + "+999+TXN-" + id);
        text = (String) textPart(awaitMail(plusAddressed)).getContent();
        assertTrue(text.contains("Amount: \u20b9999"));
        assertTrue(text.contains("Transaction ID: TXN-" + id));
    }

    @Test
    void projectInviteMessageSendsInvitationToInvitedUser() throws Exception {
        String inviter = "inviter-" + id + "@example.com";
        String invited = "invited-" + id + "@example.com";
        // The payload is inviter, invited user and project name, and the mail goes only to the
        // invited user.
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.PROJECT_INVITE_ROUTING_KEY,
                inviter + "+" + invited + "+Acme");

        MimeMessage mail = awaitMail(invited);
        assertArrayEquals(new InternetAddress[]{new InternetAddress(invited)}, mail.getRecipients(Message.RecipientType.TO));
        assertEquals("You're Invited to Join Acme on WorkInHarmony", mail.getSubject());
        Part body = textPart(mail);
        assertTrue(body.isMimeType("text/html"));
        assertTrue(((String) body.getContent()).contains("<strong>" + inviter + "</strong> has invited you"));
        // The inviter is only named in the body: a lookup for the inviter's address finds no
        // message.
        assertEquals(0, greenMail.getReceivedMessagesForDomain(inviter).length);

        String plusInviter = "inviter+" + id + "@example.com";
        String plusInvited = "invited+" + id + "@example.com";
        rabbitTemplate.convertAndSend(RabbitMqConfig.EXCHANGE, RabbitMqConfig.PROJECT_INVITE_ROUTING_KEY,
                plusInviter + "+" + plusInvited + "+C++ <R&D>");
        mail = awaitMail(plusInvited);
        // The subject carries the project name unchanged.
        assertEquals("You're Invited to Join C++ <R&D> on WorkInHarmony", mail.getSubject());
        String html = (String) textPart(mail).getContent();
        assertTrue(html.contains("<strong>" + plusInviter + "</strong> has invited you"));
        // The HTML body, by contrast, shows the name with <, > and & escaped.
        assertTrue(html.contains("<strong>C++ &lt;R&amp;D&gt;</strong>"));
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, before failing. The full
     * address is passed as GreenMail's domain argument. Once anything matches, exactly one message
     * must be there, so a duplicate delivery fails the test.
     */
    private static MimeMessage awaitMail(String email) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            MimeMessage[] messages = greenMail.getReceivedMessagesForDomain(email);
            if (messages.length > 0) {
                assertEquals(1, messages.length);
                return messages[0];
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No mail arrived for " + email);
    }

    /**
     * Follows the first body part of each multipart down to a part whose content is not multipart,
     * so the text must be first. A single-part message is returned as it is.
     */
    private static Part textPart(Part part) throws Exception {
        if (part.getContent() instanceof Multipart multipart) {
            return textPart(multipart.getBodyPart(0));
        }
        return part;
    }
}
