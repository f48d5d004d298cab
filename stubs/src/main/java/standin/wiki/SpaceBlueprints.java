// The stand-in wiki server's space blueprints, and which of them are disabled.
package standin.wiki;

import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SpaceBlueprints {
    public static final Map<UUID, SpaceBlueprint> ALL = new ConcurrentHashMap<>();
    public static final Set<UUID> DISABLED = ConcurrentHashMap.newKeySet();

    private SpaceBlueprints() {
    }
}
