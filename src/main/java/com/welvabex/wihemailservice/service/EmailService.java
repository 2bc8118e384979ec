/*
 * Builds and sends three kinds of email from plain string fields: an HTML one-time-code message, a
 * plain-text payment confirmation and an HTML organisation invite. Each public method creates a
 * MimeMessage from the injected JavaMailSender, fills recipient, subject and body through
 * MimeMessageHelper, then sends it. The HTML bodies come from text-block templates whose {{...}}
 * markers are swapped with String.replace. Every send path wraps any exception in a
 * RuntimeException, so failures reach the caller instead of being swallowed. The class holds no
 * state besides the mail sender, so the methods can be called in any order.
 */
package com.welvabex.wihemailservice.service;

import jakarta.mail.internet.MimeMessage;

import lombok.AllArgsConstructor;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor taking the mail sender; as the only constructor, Spring uses it
 * to inject the JavaMailSender.
 */
@AllArgsConstructor
@Service
public class EmailService {

    /**
     * Source of every MimeMessage and the channel every send goes through; it is the class's only
     * state.
     */
    private JavaMailSender mailSender;



    /**
     * Sends the one-time code as an HTML email. The message is addressed to email, given a fixed
     * subject and the body from buildHtmlTemplate, then handed to the sender. Nothing is retried
     * here: a failure anywhere, from building the helper to sending, comes back to the OTP
     * listener as a RuntimeException.
     */
    public void sentOtpEmail(String email, String otp) {
        try {
            System.out.println("Sending email to " + email);

            MimeMessage mimeMessage = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true); // true = multipart

            helper.setTo(email);
            helper.setSubject("Your verification code");

            // The code is inserted as given, unescaped; with 123456 it becomes the large monospace
            // digits in the code box.
            String htmlBody = buildHtmlTemplate(otp);
            helper.setText(htmlBody, true); // true = HTML

            mailSender.send(mimeMessage);

        } catch (Exception e) {
            // Wrapping keeps the checked MessagingException out of the signature while keeping the
            // cause attached for the logs.
            throw new RuntimeException("Failed to sent mail", e);
        }
    }

    /**
     * Returns the verification page with every {{OTP}} marker replaced by the code. The expiry
     * wording and footer are fixed text; nothing here computes or checks an expiry.
     */
    private static String buildHtmlTemplate(String otp) {
        // The text block strips the indentation it shares with its closing quotes. Because the
        // template goes through replace rather than String.format, literal percent signs such as
        // width=100% need no escaping.
        String html = """
    <!DOCTYPE html>
    <html>
    <head>
      <meta charset="UTF-8">
      <meta name="viewport" content="width=device-width, initial-scale=1.0">
    </head>
    <body style="margin:0; padding:0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Arial, sans-serif; background-color:#181818;">
      <table width="100%" cellpadding="0" cellspacing="0" style="background-color:#181818; padding:40px 20px;">
        <tr>
          <td align="center">
            <table width="600" cellpadding="0" cellspacing="0" style="max-width:600px; background-color:#212121; border-radius:12px; overflow:hidden; box-shadow: 0 4px 6px rgba(0,0,0,0.3);">

              <!-- Header Section -->
              <tr>
                <td style="background: linear-gradient(135deg, #353535 0%, #212121 100%); padding:40px 40px 30px 40px; text-align:center;">
                  <div style="width:60px; height:60px; background-color:#424242; border-radius:50%; margin:0 auto 20px; display:inline-flex; align-items:center; justify-content:center;">
                    <svg width="30" height="30" viewBox="0 0 24 24" fill="none" xmlns="http://www.w3.org/2000/svg">
                      <path d="M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM10 17L5 12L6.41 10.59L10 14.17L17.59 6.58L19 8L10 17Z" fill="#ececec"/>
                    </svg>
                  </div>
                  <h1 style="margin:0; font-size:28px; font-weight:700; color:#ececec; letter-spacing:-0.5px;">Verify Your Email</h1>
                </td>
              </tr>

              <!-- Content Section -->
              <tr>
                <td style="padding:40px 40px 30px 40px;">
                  <p style="margin:0 0 24px 0; font-size:16px; line-height:1.6; color:#ececec;">
                    Thank you for signing up! Please use the verification code below to confirm your email address.
                  </p>

                  <!-- Verification Code Box -->
                  <div style="background: linear-gradient(135deg, #353535 0%, #424242 100%); border-radius:10px; padding:30px; text-align:center; margin:30px 0; border:2px solid #424242;">
                    <p style="margin:0 0 10px 0; font-size:13px; color:#ececec; text-transform:uppercase; letter-spacing:1.5px; font-weight:600;">Your Verification Code</p>
                    <div style="font-size:42px; font-weight:800; letter-spacing:8px; color:#ececec; font-family: 'Courier New', monospace; margin:15px 0;">
                      {{OTP}}
                    </div>
                    <p style="margin:10px 0 0 0; font-size:13px; color:#ececec; opacity:0.7;">
                      <svg style="vertical-align:middle; margin-right:6px;" width="16" height="16" viewBox="0 0 24 24" fill="none" xmlns="http://www.w3.org/2000/svg">
                        <path d="M12 2C6.5 2 2 6.5 2 12S6.5 22 12 22 22 17.5 22 12 17.5 2 12 2ZM12 20C7.59 20 4 16.41 4 12S7.59 4 12 4 20 7.59 20 12 16.41 20 12 20ZM12.5 7H11V13L16.2 16.2L17 14.9L12.5 12.2V7Z" fill="#ececec" opacity="0.7"/>
                      </svg>
                      Expires in 5 minutes
                    </p>
                  </div>

                  <p style="margin:24px 0 0 0; font-size:15px; line-height:1.6; color:#ececec;">
                    Enter this code in the verification form to complete your registration.
                  </p>
                </td>
              </tr>

              <!-- Footer Section -->
              <tr>
                <td style="background-color:#181818; padding:30px 40px; border-top:1px solid #353535;">
                  <p style="margin:0 0 8px 0; font-size:13px; color:#ececec; opacity:0.6; line-height:1.5;">
                    If you didn't request this verification code, you can safely ignore this email. The code will expire automatically.
                  </p>
                  <p style="margin:0; font-size:12px; color:#ececec; opacity:0.5;">
                    © 2025 WorkInHarmony. All rights reserved.
                  </p>
                </td>
              </tr>

            </table>
          </td>
        </tr>
      </table>
    </body>
    </html>
    """;

        // String.replace swaps every literal occurrence rather than matching a regex, so
        // characters in the code are never read as pattern syntax; a null code throws
        // NullPointerException.
        return html.replace("{{OTP}}", otp);
    }




    /**
     * Builds a plain-text receipt and sends it through sendEmail. Amount and id are inserted as
     * strings, so whatever text the publisher sent appears after the rupee sign: amount 499 gives
     * Amount: ₹499.
     */
    public void sendSubscriptionConfirmation(String email, String amount, String transactionId) {
        String subject = "Subscription Successful";
        // The body uses \n line breaks; String.format prints the word null for a missing amount or
        // id rather than failing.
        String body = String.format(
                "Hello,\n\nThank you for your payment!\n" +
                        "Amount: ₹%s\nTransaction ID: %s\n\n" +
                        "Your subscription is now active.\n\n" +
                        "Regards,\nTeam WIH\n", amount, transactionId
        );

        sendEmail(email, subject, body);
    }

    /**
     * Shared plain-text sender, used only by the subscription confirmation; it follows the same
     * steps as sentOtpEmail but marks the body as plain text.
     */
    private void sendEmail(String email, String subject, String body) {
        try {
            System.out.println("Sending email to " + email);

            MimeMessage mimeMessage = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true); // true = multipart

            helper.setTo(email);
            helper.setSubject(subject);
            helper.setText(body, false); // false = plain text

            mailSender.send(mimeMessage);

        } catch (Exception e) {
            // Same wrapping as the OTP path, so a mail failure reaches the subscription listener
            // as a RuntimeException with the original cause.
            throw new RuntimeException("Failed to sent mail", e);
        }
    }


    /**
     * Sends the invitation to the invited address, not the inviter; the inviter only appears
     * inside the body. Failures are wrapped like the other paths, with their own message text.
     */
    public void sendInviteEmail(String inviterEmail, String invitedUserEmail, String organisationName) {
        try {
            System.out.println("Sending organisation invite to " + invitedUserEmail);

            MimeMessage mimeMessage = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);

            helper.setTo(invitedUserEmail);
            // The subject is a mail header, not HTML, so the organisation name goes in unescaped
            // here while the body escapes it; a name Acme gives You're Invited to Join Acme on
            // WorkInHarmony.
            helper.setSubject("You're Invited to Join " + organisationName + " on WorkInHarmony");

            String htmlBody = buildInviteHtmlTemplate(inviterEmail, organisationName);
            helper.setText(htmlBody, true);

            mailSender.send(mimeMessage);

        } catch (Exception e) {
            throw new RuntimeException("Failed to send invite email", e);
        }
    }

    /**
     * Fills the invite page: {{ORG_NAME}} and {{INVITER_EMAIL}} each appear twice, and replace
     * fills every occurrence with the escaped value.
     */
    private static String buildInviteHtmlTemplate(String inviterEmail, String organisationName) {
        String html = """
    <!DOCTYPE html>
    <html>
    <head>
      <meta charset="UTF-8">
      <meta name="viewport" content="width=device-width, initial-scale=1.0">
    </head>
    <body style="margin:0; padding:0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Arial, sans-serif; background-color:#181818;">
      <table width="100%" cellpadding="0" cellspacing="0" style="background-color:#181818; padding:40px 20px;">
        <tr>
          <td align="center">
            <table width="600" cellpadding="0" cellspacing="0" style="max-width:600px; background-color:#212121; border-radius:12px; overflow:hidden; box-shadow: 0 4px 6px rgba(0,0,0,0.3);">

              <!-- Header Section -->
              <tr>
                <td style="background: linear-gradient(135deg, #353535 0%, #212121 100%); padding:40px 40px 30px 40px; text-align:center;">
                  <div style="width:60px; height:60px; background-color:#424242; border-radius:50%; margin:0 auto 20px; display:inline-flex; align-items:center; justify-content:center;">
                    <svg width="30" height="30" viewBox="0 0 24 24" fill="none" xmlns="http://www.w3.org/2000/svg">
                      <path d="M12 2C6.48 2 2 6.48 2 12C2 17.52 6.48 22 12 22C17.52 22 22 17.52 22 12C22 6.48 17.52 2 12 2ZM16 17H8V15H16V17ZM16 13H8V11H16V13ZM16 9H8V7H16V9Z" fill="#ececec"/>
                    </svg>
                  </div>
                  <h1 style="margin:0; font-size:26px; font-weight:700; color:#ececec; letter-spacing:-0.5px;">
                    You're Invited to Join <span style="color:#76c7ff;">{{ORG_NAME}}</span>
                  </h1>
                </td>
              </tr>

              <!-- Content Section -->
              <tr>
                <td style="padding:40px 40px 30px 40px;">
                  <p style="margin:0 0 20px 0; font-size:16px; line-height:1.6; color:#ececec;">
                    Hello there 👋,
                  </p>

                  <p style="margin:0 0 24px 0; font-size:16px; line-height:1.6; color:#ececec;">
                    <strong>{{INVITER_EMAIL}}</strong> has invited you to join the organisation <strong>{{ORG_NAME}}</strong> on <strong>WorkInHarmony</strong> — the platform where teams plan, collaborate, and grow together.
                  </p>

                  <div style="text-align:center; margin:30px 0;">
                    <a href="#" style="display:inline-block; background:linear-gradient(135deg,#2b7cff 0%,#0066ff 100%); color:#fff; text-decoration:none; font-size:16px; font-weight:600; padding:14px 32px; border-radius:8px; letter-spacing:0.3px;">
                      Accept Invitation
                    </a>
                  </div>

                  <p style="margin:0 0 20px 0; font-size:15px; line-height:1.6; color:#ececec;">
                    If you already have an account, just log in to accept. Otherwise, you'll be guided to sign up — it's quick and easy.
                  </p>

                  <div style="margin-top:24px; background: linear-gradient(135deg, #353535 0%, #424242 100%); border-radius:10px; padding:20px; text-align:center; border:1px solid #424242;">
                    <p style="margin:0; font-size:13px; color:#ececec; opacity:0.8;">
                      Invited by: <strong style="color:#76c7ff;">{{INVITER_EMAIL}}</strong>
                    </p>
                  </div>
                </td>
              </tr>

              <!-- Footer Section -->
              <tr>
                <td style="background-color:#181818; padding:30px 40px; border-top:1px solid #353535;">
                  <p style="margin:0 0 8px 0; font-size:13px; color:#ececec; opacity:0.6; line-height:1.5;">
                    If you don't want to join this organisation, you can safely ignore this email. The invitation will expire after 7 days.
                  </p>
                  <p style="margin:0; font-size:12px; color:#ececec; opacity:0.5;">
                    © 2025 WorkInHarmony. All rights reserved.
                  </p>
                </td>
              </tr>

            </table>
          </td>
        </tr>
      </table>
    </body>
    </html>
    """;

        // Values are escaped before insertion so markup in an email or organisation name shows as
        // text; an organisation named R&D <Team> appears as R&amp;D &lt;Team&gt; in the source.
        return html
                .replace("{{INVITER_EMAIL}}", escapeHtml(inviterEmail))
                .replace("{{ORG_NAME}}", escapeHtml(organisationName));
    }

    /**
     * Turns the five HTML-special characters into entities so a value can sit in element text or
     * inside a quoted attribute. A null argument throws NullPointerException.
     */
    private static String escapeHtml(String text) {
        // The ampersand is replaced first; if it came later, it would re-escape the entities just
        // produced, turning < into &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }


}
