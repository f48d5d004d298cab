// The stand-in wiki server: in-process state (users, spaces, pages, permissions, site features,
// settings) and its HTTP face on 127.0.0.1 at a free port, started once per JVM.
package standin.wiki;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.wiki.rest.CreateDialogAdminResource;
import standin.wiki.rest.ExperimentalContentResource;
import standin.wiki.rest.FilesResource;
import standin.wiki.rest.SpaceBlueprintResource;
import standin.wiki.rest.SynchronyResource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.core.Cookie;

public final class Wiki {
    public static final String ADMIN = "admin";
    public static final String USERS_GROUP = "users";

    public static final class User {
        public final String name;
        public String password;
        public String fullName;
        public String email;
        public final Set<String> groups = ConcurrentHashMap.newKeySet();
        public final Set<String> globalPermissions = ConcurrentHashMap.newKeySet();

        User(String name, String password) {
            this.name = name;
            this.password = password;
            this.fullName = name;
            this.email = name + "@example.com";
        }
    }

    public static final class Space {
        public final String key;
        public String name;
        public long homePageId;
        /** Permission names by user name; the anonymous grants beside them. */
        public final Map<String, Set<String>> userPermissions = new ConcurrentHashMap<>();
        public final Set<String> anonymousPermissions = ConcurrentHashMap.newKeySet();

        Space(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    public static final class Page {
        public final long id;
        public String spaceKey;
        public String type = "page";
        public String status = "current";
        public String title;
        public String body;
        public String author;
        public Long parentId;
        public int version = 1;

        Page(long id) {
            this.id = id;
        }
    }

    private static Wiki instance;

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final Map<String, Space> spaces = new ConcurrentHashMap<>();
    public final Map<Long, Page> pages = new ConcurrentHashMap<>();
    public final Set<String> siteFeatures = ConcurrentHashMap.newKeySet();
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Set<String> enabledPlugins = ConcurrentHashMap.newKeySet();
    /** Stored settings records by context and key, joined with a slash. */
    public final Map<String, String> bandana = new ConcurrentHashMap<>();
    /** Relations as "user:relation:contentId". */
    public final Set<String> relations = ConcurrentHashMap.newKeySet();
    /** Mail the server has sent, oldest first. */
    public final List<MimeMessage> outbox = new CopyOnWriteArrayList<>();
    /** Long tasks by id. */
    public final Map<String, Future<?>> longTasks = new ConcurrentHashMap<>();
    public volatile boolean anonymousAccess;
    private final AtomicLong ids = new AtomicLong(1000);
    private final ThreadLocal<String> requestUser = new ThreadLocal<>();
    /** User names by session id; a login by os_username opens a session that a cookie carries. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;
    public final String baseUrl;

    private Wiki() throws Exception {
        // Collaborative editing is on in a new install.
        siteFeatures.addAll(List.of("site-wide.shared-drafts", "site-wide.synchrony"));
        User admin = addUser(ADMIN, ADMIN);
        admin.groups.add(USERS_GROUP);
        admin.globalPermissions.addAll(List.of("SYSTEM_ADMIN", "CONFLUENCE_ADMIN", "CREATE_SPACE", "USE_CONFLUENCE"));
        settings.put("synchrony.app.id", UUID.randomUUID().toString());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wiki-http");
            t.setDaemon(true);
            return t;
        }));
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        settings.put("synchrony.service.url", baseUrl + "/synchrony");
        mount("/", new DefaultResourceConfig(SynchronyResource.class, SpaceBlueprintResource.class, SpaceBlueprintResource.Modules.class, ExperimentalContentResource.class, CreateDialogAdminResource.class, FilesResource.class), null);
        http.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized Wiki get() {
        if (instance == null) {
            try {
                instance = new Wiki();
            } catch (Exception e) {
                throw new IllegalStateException("The stand-in wiki server did not start", e);
            }
        }
        return instance;
    }

    /** Serves the JAX-RS resources of the given config, built by the factory when one is given, under a context path of the HTTP face. */
    public void mount(String contextPath, ResourceConfig config, IoCComponentProviderFactory factory) {
        config.getContainerRequestFilters().add((ContainerRequestFilter) this::authenticate);
        config.getContainerResponseFilters().add((ContainerResponseFilter) this::openSession);
        http.createContext(contextPath, ContainerFactory.createContainer(HttpHandler.class, config, factory));
    }

    public void unmount(String contextPath) {
        http.removeContext(contextPath);
    }

    /** Sets the request's user from basic auth or os_username/os_password; bad credentials leave it anonymous. */
    private ContainerRequest authenticate(ContainerRequest request) {
        String name = request.getQueryParameters().getFirst("os_username");
        String password = request.getQueryParameters().getFirst("os_password");
        String header = request.getHeaderValue("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            name = pair[0];
            password = pair.length > 1 ? pair[1] : "";
        }
        // A wrong password or unknown name gives null, and the request goes on as anonymous; real
        // Confluence rejects failed basic-auth credentials with a 401 answer.
        String known = userFor(name, password);
        Cookie session = request.getCookies().get("JSESSIONID");
        if (name == null && session != null) {
            known = sessions.get(session.getValue());
        }
        requestUser.set(known);
        return request;
    }

    private ContainerResponse openSession(ContainerRequest request, ContainerResponse response) {
        if (requestUser() != null && request.getQueryParameters().containsKey("os_username")) {
            String id = UUID.randomUUID().toString();
            sessions.put(id, requestUser());
            response.getHttpHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        }
        return response;
    }

    /** The user's name when the password is theirs, else null. */
    public String userFor(String name, String password) {
        User user = name == null ? null : users.get(name);
        return user != null && user.password.equals(password) ? user.name : null;
    }

    /** The user of the HTTP request being served, or null when it is anonymous. */
    public String requestUser() {
        return requestUser.get();
    }

    public long nextId() {
        return ids.incrementAndGet();
    }

    public User addUser(String name, String password) {
        User user = new User(name, password);
        users.put(name, user);
        return user;
    }

    public void removeUser(String name) {
        users.remove(name);
        CreateDialog.forget(name);
        for (Space space : spaces.values()) {
            space.userPermissions.remove(name);
        }
    }

    public Space addSpace(String key, String name) {
        Space space = new Space(key, name);
        spaces.put(key, space);
        Page home = addPage(key, name + " Home", "");
        home.author = ADMIN;
        space.homePageId = home.id;
        return space;
    }

    /** Sends an HTML mail with the given headers: it joins the outbox. */
    public void mail(String to, String subject, String html, Map<String, String> headers) {
        try {
            // Nothing is handed to a mail server: the message only joins the outbox, whereas real
            // Confluence queues mail for its configured SMTP server.
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setRecipients(Message.RecipientType.TO, to);
            message.setSubject(subject);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                message.setHeader(header.getKey(), header.getValue());
            }
            message.setContent(html, "text/html; charset=UTF-8");
            message.saveChanges();
            outbox.add(message);
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the work as a long task and answers its id. */
    public String submitLongTask(Runnable work) {
        String id = String.valueOf(nextId());
        longTasks.put(id, ForkJoinPool.commonPool().submit(work));
        return id;
    }

    public void removeSpace(String key) {
        spaces.remove(key);
        pages.values().removeIf(page -> key.equals(page.spaceKey));
        Blueprints.spaceRemoved(key);
    }

    public Page addPage(String spaceKey, String title, String body) {
        Page page = new Page(nextId());
        page.spaceKey = spaceKey;
        page.title = title;
        page.body = body;
        pages.put(page.id, page);
        return page;
    }

    /** The page's ancestors, root first; the walk stops at a parent that is gone. */
    public List<Page> ancestors(Page page) {
        List<Page> ancestors = new ArrayList<>();
        Page p = page;
        while (p.parentId != null && (p = pages.get(p.parentId)) != null) {
            ancestors.add(0, p);
        }
        return ancestors;
    }

    public boolean hasGlobalPermission(String user, String permission) {
        User u = user == null ? null : users.get(user);
        return u != null && u.globalPermissions.contains(permission);
    }

    /** Whether the user (null: anonymous) holds the permission in the space: own grant, or anonymous. */
    public boolean hasSpacePermission(String user, String spaceKey, String permission) {
        Space space = spaces.get(spaceKey);
        if (space == null) {
            return false;
        }
        User u = user == null ? null : users.get(user);
        if (u == null) {
            return anonymousAccess && space.anonymousPermissions.contains(permission);
        }
        // Only grants made to the user by name count here; real Confluence also grants space
        // permissions through groups, which this check ignores even though users carry groups.
        return space.userPermissions.getOrDefault(u.name, Set.of()).contains(permission);
    }

    public boolean canEdit(String user, String spaceKey) {
        // Page-level restrictions are not modelled, so editing rests on space permissions alone,
        // unlike real Confluence.
        return hasSpacePermission(user, spaceKey, "VIEW") && hasSpacePermission(user, spaceKey, "PAGE_EDIT");
    }

    public void grant(Space space, String user, String permission) {
        space.userPermissions.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }
}
