/*
 * Exposes anonymous REST endpoints that let a test arm, check and reset the detection of
 * Confluence events by event class name. A test first POSTs to listen, which records the name as
 * not yet fired; handleEvent flips that entry to true when a matching event is published; the
 * verify GET then answers 200 if it fired and 204 otherwise. The instance registers itself with
 * the event publisher in the constructor and unregisters in destroy.
 */
package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Path("/")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class EventTestResource implements DisposableBean {

    @Context private ServletContext servletContext;
    private static final String CONTEXT_ATTR = "eventRegistry";
    private static final Logger log = LoggerFactory.getLogger(EventTestResource.class);

    // Kept so that destroy can unregister the same instance that the constructor registered.
    private final EventPublisher eventPublisher;

    // eventName, firedFlag
    private Map<String, Boolean> eventRegistry;

    public EventTestResource(final EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        // Events start arriving here as soon as the object exists, but handleEvent ignores each
        // one until its class name has been added through listen.
        eventPublisher.register(this);
    }

    // With a servlet context, the map is stored under CONTEXT_ATTR so all instances share one
    // registry. Without one, each instance gets its own map. The context is injected after the
    // constructor runs, so the registry is looked up on first use.
    private Map<String, Boolean> getEventRegistry() {
        if (this.eventRegistry != null) {
            return this.eventRegistry;
        }
        if (servletContext == null) {
            return this.eventRegistry = new HashMap<String, Boolean>();
        }
        Map<String, Boolean> eventRegistry = (Map<String, Boolean>) servletContext.getAttribute(CONTEXT_ATTR);
        // The first instance to get here with a context creates the map and stores it as the
        // attribute; later instances pick up that same map.
        if (eventRegistry == null) {
            eventRegistry = new HashMap<String, Boolean>();
            servletContext.setAttribute(CONTEXT_ATTR, eventRegistry);
        }
        return this.eventRegistry = eventRegistry;
    }

    @POST
    @AnonymousAllowed
    @Path("/clear")
    public Response clear() {
        log.debug("clear listeners");
        // Removes every listened name rather than resetting it to false, and because the map may
        // be shared, this affects all instances using it.
        getEventRegistry().clear();
        return Response.ok().build();
    }

    @POST
    @AnonymousAllowed
    @Path("/{eventName}/listen")
    public Response listenToEvent(@PathParam("eventName") String eventName) {
        log.debug("start to listen " + eventName);
        // Putting false again for a name that is already present discards an earlier fired result,
        // so each listen call starts a fresh wait.
        getEventRegistry().put(eventName, false);
        return Response.ok().build();
    }

    @GET
    @AnonymousAllowed
    @Path("/{eventName}/verify")
    public Response verifyEventFired(@PathParam("eventName") String eventName) {
        log.debug("verify " + eventName + " fired");
        // A name never listened to and a name listened to but not yet fired both give 204 No
        // Content. For example, after listen on com.example.FooEvent and the publishing of a
        // FooEvent, verify returns 200.
        return (getEventRegistry().containsKey(eventName) && getEventRegistry().get(eventName)) ? Response
                .ok().build() : Response.noContent().build();
    }

    // Let's handle any event
    @EventListener
    public void handleEvent(ConfluenceEvent event) {
        // Matching uses the runtime class name, so listen must be given the fully qualified name
        // of the concrete event class. Listening to a superclass name never matches an event of a
        // subclass.
        String eventName = event.getClass().getName();
        if (getEventRegistry().containsKey(eventName)) {
            log.debug("received " + eventName);
            getEventRegistry().put(eventName, true);
        }
    }

    @Override
    public void destroy() {
        // Unregistering before clearing stops further handleEvent writes to the map. The clear
        // also empties a map that is shared through the servlet context.
        eventPublisher.unregister(this);
        getEventRegistry().clear();
    }

}
