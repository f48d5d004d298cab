// The stand-in wiki server's space watches, and the notification it mails to a space's watchers when a
// page is created there.
package standin.wiki;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public final class Watches {
    /** Watches as "user/spaceKey/type"; an empty type watches every kind of content. */
    public static final Set<String> WATCHES = ConcurrentHashMap.newKeySet();

    private Watches() {
    }

    /** Mails each user who watches the page's space (or its kind of content there), other than its author. */
    public static void pageCreated(Wiki.Page page) {
        Wiki wiki = Wiki.get();
        for (Wiki.User user : wiki.users.values()) {
            String watch = user.name + "/" + page.spaceKey + "/";
            if (!user.name.equals(page.author) && (WATCHES.contains(watch) || WATCHES.contains(watch + page.type))) {
                try {
                    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
                    message.setFrom("wiki@example.com");
                    message.setRecipients(Message.RecipientType.TO, user.email);
                    message.setSubject(wiki.spaces.get(page.spaceKey).name + " > " + page.title);
                    message.setContent("<p>" + page.author + " created " + page.title + "</p>" + page.body, "text/html; charset=utf-8");
                    message.saveChanges();
                    wiki.outbox.add(message);
                } catch (MessagingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
