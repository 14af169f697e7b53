package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.rni.match.MatchScorer;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.component.LifecycleListener;

/**
 * A service that hands back a cached name matcher for each parameter universe,
 * and closes them all when it is closed.
 */
public class MatchScorerService implements LifecycleComponent {

    // one scorer per parameter universe name.
    private static final Map<String, MatchScorer> MATCHSCORERS = new ConcurrentHashMap<>();

    /**
     * Get the name matcher using standard parameters and runtime.
     * @return a name matcher.
     */
    public static MatchScorer findMatchScorer() {
        return findMatchScorer(null);
    }

    /**
     * Get the name matcher using the parameters that were supplied.
     * @param universe param universe
     * @return the name matcher.
     */
    public static MatchScorer findMatchScorer(ParameterUniverse universe) {
        // A null universe means the standard one, so both overloads share one cached scorer.
        if (universe == null) {
            universe = ParameterUniverse.STANDARD;
        }
        String universeName = universe.getName();
        // Every universe without a name maps to this one key, so they all share whichever scorer
        // was built first.
        if (universeName == null) {
            universeName = "(standard universe)";
        }
        // Lock-free fast path; the ConcurrentHashMap allows reads without holding the lock.
        MatchScorer rv = MATCHSCORERS.get(universeName);
        if (rv != null) {
            return rv;
        }
        synchronized (MATCHSCORERS) {
            // Check again under the lock, because another thread may have built this scorer
            // meanwhile; otherwise two would be built and only one cached and later closed.
            rv = MATCHSCORERS.get(universeName);
            if (rv != null) {
                return rv;
            }
            // Create the scorer in a privileged block.
            try {
                final ParameterUniverse finalUniverse = universe;
                // Checked exceptions from the constructor come back wrapped in
                // PrivilegedActionException and are rethrown as ElasticsearchException.
                rv = AccessController.doPrivileged((PrivilegedExceptionAction<MatchScorer>)
                        () -> new MatchScorer(finalUniverse));
            } catch (PrivilegedActionException e) {
                throw new ElasticsearchException("Failed to create MatchScorer", e);
            }

            // The map is only filled after construction succeeds, so a failure caches nothing and
            // the next call tries again.
            MATCHSCORERS.put(universeName, rv);
            return rv;
        }
    }

    @Override
    public Lifecycle.State lifecycleState() {
        // Always reports INITIALIZED; listeners are ignored and start and stop do nothing, so only
        // close has an effect.
        return Lifecycle.State.INITIALIZED;
    }

    @Override
    public void addLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {
    }

    @Override
    public void start() throws ElasticsearchException {
    }

    @Override
    public void stop() throws ElasticsearchException {
    }


    @Override
    public void close() {
        // The map is static, so closing any instance closes every cached scorer. Clearing
        // afterwards makes later lookups build new scorers instead of returning closed ones.
        MATCHSCORERS.values().forEach(MatchScorer::close);
        MATCHSCORERS.clear();
    }
}
