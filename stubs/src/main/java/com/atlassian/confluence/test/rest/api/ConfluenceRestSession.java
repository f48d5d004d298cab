// Stand-in for the wiki server's REST test session: acts on the stand-in server as one user, through
// Jersey requests to its HTTP face and through the server's state.
package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.relations.RelationDescriptor;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.Plugin;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

import standin.wiki.Drafts;
import standin.wiki.Models;
import standin.wiki.Plugins;
import standin.wiki.Wiki;

public class ConfluenceRestSession {
    private static final Client CLIENT = Client.create(new DefaultClientConfig(JacksonJsonProvider.class));

    private final UserWithDetails user;

    ConfluenceRestSession(UserWithDetails user) {
        this.user = user;
    }

    /** A request to the path under the server's base URL, as this session's user. */
    public WebResource resource(String path) {
        WebResource resource = CLIENT.resource(Wiki.get().baseUrl + path);
        resource.addFilter(new HTTPBasicAuthFilter(user.getUsername(), user.getPassword()));
        return resource;
    }

    public DarkFeatureComponent getDarkFeatureComponent() {
        return new DarkFeatureComponent();
    }

    public PluginComponent plugin() {
        return new PluginComponent();
    }

    public PluginComponent getPluginComponent() {
        return plugin();
    }

    public PermissionsComponent permissions() {
        return new PermissionsComponent();
    }

    public BandanaComponent bandana() {
        return new BandanaComponent();
    }

    public RelationService relationService() {
        return new RelationService();
    }

    public SpaceService spaceService() {
        return new SpaceService();
    }

    public LongTaskComponent longTask() {
        return new LongTaskComponent();
    }

    public ContentService contentService() {
        return new RestContentService();
    }

    public static class DarkFeatureComponent {
        public void enableSiteFeatures(String... features) {
            Wiki.get().siteFeatures.addAll(Arrays.asList(features));
        }

        public void disableSiteFeature(String feature) {
            Wiki.get().siteFeatures.remove(feature);
        }
    }

    public static class PluginComponent {
        public void enablePlugin(Plugin plugin) {
            Wiki.get().enabledPlugins.add(plugin.getKey());
        }

        public void disablePlugin(Plugin plugin) {
            Wiki.get().enabledPlugins.remove(plugin.getKey());
        }

        public void uninstallPlugin(Plugin plugin) {
            Plugins.uninstall(plugin.getKey());
        }
    }

    public static class PermissionsComponent {
        /** Grants to anonymous users: the suites only grant to an anonymous person. */
        public void addSpacePermissions(Space space, Person person, SpacePermission... permissions) {
            Wiki.Space target = Wiki.get().spaces.get(space.getKey());
            for (SpacePermission permission : permissions) {
                target.anonymousPermissions.add(permission.name());
            }
        }
    }

    public static class BandanaComponent {
        public String get(String context, String key) {
            return Wiki.get().bandana.get(context + "/" + key);
        }
    }

    public static class RelationService {
        public boolean isRelated(User source, RelationDescriptor<?, ?> relation, Content target) {
            return Wiki.get().relations.contains(source.getUsername() + ":" + relation.getRelationName() + ":" + target.getId().asLong());
        }
    }

    public static class SpaceService {
        /**
         * The expansions are ignored in this stub, so the fetched space carries whatever
         * Models.space gives it, while in the public Confluence API the expansions choose which
         * fields of the result are filled in.
         */
        public SpaceFinder find(Expansion... expansions) {
            return new SpaceFinder();
        }

        /** Deletes the space as a long task. */
        public LongTaskSubmission delete(Space space) {
            Wiki wiki = Wiki.get();
            return new LongTaskSubmission(wiki.submitLongTask(() -> wiki.removeSpace(space.getKey())));
        }
    }

    public static class SpaceFinder {
        private String[] keys = {};

        public SpaceFinder withKeys(String... keys) {
            this.keys = keys;
            return this;
        }

        public Optional<Space> fetch() {
            Wiki wiki = Wiki.get();
            return Arrays.stream(keys).map(wiki.spaces::get).filter(s -> s != null).findFirst().map(Models::space);
        }
    }

    public static class LongTaskSubmission {
        private final TaskId id;

        LongTaskSubmission(String id) {
            this.id = new TaskId(id);
        }

        public TaskId getId() {
            return id;
        }
    }

    public record TaskId(String serialise) {
    }

    public static class LongTaskComponent {
        /** Waits for the long task to end; fails with the message when it failed. */
        public Object waitForLongTaskResult(String taskId, String message) {
            try {
                return Wiki.get().longTasks.get(taskId).get(1, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new AssertionError(message, e);
            }
        }
    }

    private static class RestContentService implements ContentService {
        @Override
        public ContentFinder find(Expansion... expansions) {
            // The expansions are ignored here too, unlike the public ContentService, where they
            // choose which fields of the found content are expanded.
            return new Finder();
        }

        /** Stores the title, storage body and version that the content carries on its page. */
        @Override
        public Content update(Content content) {
            Wiki.Page page = Wiki.get().pages.get(content.getId().asLong());
            if (content.getTitle() != null) {
                page.title = content.getTitle();
            }
            if (content.getBody(ContentRepresentation.STORAGE) != null) {
                page.body = content.getBody(ContentRepresentation.STORAGE);
            }
            page.version = content.getVersion().getNumber();
            Drafts.update(page);
            return Models.content(page);
        }
    }

    private static class Finder implements ContentService.ContentFinder {
        private Predicate<Wiki.Page> criteria = page -> "current".equals(page.status);

        @Override
        public ContentService.ContentFinder withId(ContentId id) {
            criteria = criteria.and(page -> page.id == id.asLong());
            return this;
        }

        @Override
        public ContentService.ContentFinder withSpace(Space... spaces) {
            criteria = criteria.and(page -> Arrays.stream(spaces).anyMatch(space -> space.getKey().equals(page.spaceKey)));
            return this;
        }

        @Override
        public ContentService.ContentFinder withTitle(String title) {
            criteria = criteria.and(page -> title.equals(page.title));
            return this;
        }

        @Override
        public Content fetchOrNull() {
            return Wiki.get().pages.values().stream().filter(criteria).min((a, b) -> Long.compare(a.id, b.id)).map(Models::content).orElse(null);
        }
    }
}
