// The stand-in wiki server's plugins: each installed plugin as read from its descriptor (create-dialog
// items, blueprints, templates, REST modules). Wiki.enabledPlugins holds the keys of the enabled ones.
package standin.wiki;

import com.atlassian.event.api.EventPublisher;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.inject.SingletonTypeInjectableProvider;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.DisposableBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Plugins {
    /** A blueprint: the title of the page it creates, its template's complete key and its wizard's fields with their defaults. */
    public record Blueprint(String title, String template, Map<String, String> wizard) {
    }

    public static final class Plugin {
        /** Blueprints and template bodies by complete key. */
        public final Map<String, Blueprint> blueprints = new LinkedHashMap<>();
        public final Map<String, String> templates = new LinkedHashMap<>();
        private final List<String> restPaths = new ArrayList<>();
        private final List<Object> beans = new CopyOnWriteArrayList<>();
    }

    /** The server's beans that plugin classes get through their constructors. */
    private static final Map<Class<?>, Object> BEANS = Map.of(EventPublisher.class, Events.PUBLISHER);
    public static final Map<String, Plugin> INSTALLED = new ConcurrentHashMap<>();
    /** The server's own create-content plugin, installed with it. */
    public static final String CREATE_CONTENT = install("plugins/create-content.xml", List.of());

    private Plugins() {
    }

    /** Installs (or reinstalls) and enables the plugin that the descriptor resource describes; answers its key. */
    public static synchronized String install(String descriptor, List<Class<?>> classes) {
        Element root;
        try (InputStream in = Plugins.class.getClassLoader().getResourceAsStream(descriptor)) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable plugin descriptor " + descriptor, e);
        }
        String key = root.getAttribute("key");
        uninstall(key);
        Plugin plugin = new Plugin();
        for (Element e : elements(root, "template")) {
            plugin.templates.put(key + ":" + e.getAttribute("key"), e.getTextContent().trim());
        }
        for (Element e : elements(root, "blueprint")) {
            Map<String, String> wizard = new LinkedHashMap<>();
            elements(e, "field").forEach(field -> wizard.put(field.getAttribute("name"), field.getAttribute("value")));
            plugin.blueprints.put(key + ":" + e.getAttribute("key"), new Blueprint(e.getAttribute("title"), key + ":" + e.getAttribute("template"), wizard));
        }
        List<CreateDialog.Item> items = new ArrayList<>();
        for (Element e : elements(root, "item")) {
            items.add(new CreateDialog.Item(key + ":" + e.getAttribute("key"), e.getAttribute("name"), key + ":" + e.getAttribute("blueprint")));
        }
        CreateDialog.pluginItems.put(key, items);
        for (Element rest : elements(root, "rest")) {
            String pkg = rest.getElementsByTagName("package").item(0).getTextContent().trim();
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getSingletons().add(new SingletonTypeInjectableProvider<Context, ServletContext>(ServletContext.class, servletContext()) {
            });
            // Only the classes passed to install that sit in the module's package and carry @Path
            // are mounted, whereas the real REST module scans the named package itself for
            // resources.
            for (Class<?> type : classes) {
                if (type.getPackageName().equals(pkg) && type.isAnnotationPresent(Path.class)) {
                    config.getClasses().add(type);
                }
            }
            // A disabled plugin's REST module answers as if it were not there.
            config.getContainerRequestFilters().add((ContainerRequestFilter) request -> {
                if (!Wiki.get().enabledPlugins.contains(key)) {
                    throw new WebApplicationException(404);
                }
                return request;
            });
            String path = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
            Wiki.get().mount(path, config, new IoCComponentProviderFactory() {
                @Override
                public IoCComponentProvider getComponentProvider(Class<?> type) {
                    return getComponentProvider(null, type);
                }

                /** Each request gets a new resource, built with the server's beans; the plugin's uninstall disposes of them. */
                @Override
                public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
                    return !config.getClasses().contains(type) ? null : new IoCInstantiatedComponentProvider() {
                        @Override
                        public Object getInstance() {
                            Object resource = build(type);
                            plugin.beans.add(resource);
                            return resource;
                        }

                        @Override
                        public Object getInjectableInstance(Object resource) {
                            return resource;
                        }
                    };
                }
            });
            plugin.restPaths.add(path);
        }
        INSTALLED.put(key, plugin);
        Wiki.get().enabledPlugins.add(key);
        return key;
    }

    public static synchronized void uninstall(String key) {
        Plugin plugin = INSTALLED.remove(key);
        Wiki.get().enabledPlugins.remove(key);
        CreateDialog.pluginItems.remove(key);
        if (plugin == null) {
            return;
        }
        plugin.restPaths.forEach(Wiki.get()::unmount);
        for (Object bean : plugin.beans) {
            if (bean instanceof DisposableBean) {
                try {
                    ((DisposableBean) bean).destroy();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The blueprint of an enabled plugin by its complete key, or null. */
    public static Blueprint blueprint(String key) {
        String plugin = key.substring(0, key.indexOf(':'));
        return Wiki.get().enabledPlugins.contains(plugin) ? INSTALLED.get(plugin).blueprints.get(key) : null;
    }

    /** The template body of an installed plugin by its complete key. */
    public static String template(String key) {
        return INSTALLED.get(key.substring(0, key.indexOf(':'))).templates.get(key);
    }

    /** Builds the class through its first public constructor, with the server's beans it asks for. */
    private static Object build(Class<?> type) {
        // Only EventPublisher is supplied; any other constructor parameter gets null from the map,
        // whereas the plugin framework's Spring wiring fails on a dependency it cannot resolve
        // instead of passing null.
        Constructor<?> constructor = type.getConstructors()[0];
        try {
            return constructor.newInstance(Stream.of(constructor.getParameterTypes()).map(BEANS::get).toArray());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plugin's servlet context: its attributes. */
    private static ServletContext servletContext() {
        Map<String, Object> attributes = new ConcurrentHashMap<>();
        // Only getAttribute and setAttribute work, backed by a per-plugin map; every other
        // ServletContext method throws UnsupportedOperationException, unlike a servlet container's
        // context, which implements them all.
        return (ServletContext) Proxy.newProxyInstance(Plugins.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    private static List<Element> elements(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }
}
