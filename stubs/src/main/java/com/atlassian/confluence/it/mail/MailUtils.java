// Stand-in for the wiki server's mail test utilities.
package com.atlassian.confluence.it.mail;

import com.atlassian.confluence.it.User;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailUtils {
    /** The messages, in their order, that have the user's email address among their recipients. */
    public static Iterable<MimeMessage> getEmailAddressedToUser(User user, List<MimeMessage> messages) throws MessagingException {
        List<MimeMessage> addressed = new ArrayList<>();
        for (MimeMessage message : messages) {
            Address[] recipients = message.getAllRecipients();
            for (int i = 0; recipients != null && i < recipients.length; i++) {
                if (((InternetAddress) recipients[i]).getAddress().equalsIgnoreCase(user.getEmail())) {
                    addressed.add(message);
                    break;
                }
            }
        }
        return addressed;
    }
}
