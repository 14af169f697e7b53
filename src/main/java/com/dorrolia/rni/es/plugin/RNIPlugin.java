package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.AddressScoreFunctionBuilder;
import com.dorrolia.rni.es.AddressSpecMapper;
import com.dorrolia.rni.es.DateScoreFunctionBuilder;
import com.dorrolia.rni.es.DateSpecMapper;
import com.dorrolia.rni.es.DocScoreFunctionBuilder;
import com.dorrolia.rni.es.NameMapper;
import com.dorrolia.rni.es.NameScoreFunctionBuilder;
import com.dorrolia.rni.es.RNIFunctionScoreQueryBuilder;
import com.dorrolia.rni.es.rescorer.RNIRescorerBuilder;
import com.dorrolia.util.Pathnames;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.component.LifecycleComponent;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;

/**
 * A Plugin describes what a plugin does. This one does quite a lot.
 */
public class RNIPlugin extends Plugin implements ActionPlugin, MapperPlugin, SearchPlugin {
    public static final String NAME_TYPE = "rni_name";
    public static final String DATE_TYPE = "rni_date";
    public static final String ADDRESS_TYPE = "rni_address";
    /**
     * Public and mutable, filled once in the static block below; it holds the same three names
     * that getMappers registers.
     */
    public static final HashSet<String> RNI_TYPES = new HashSet<>();
    private static final String PLUGIN_NAME = "RNI";
    private static final String BT_ROOT_PROPERTY = "bt.rni.root";
    private static final Logger LOGGER = Loggers.getLogger(RNIPlugin.class, PLUGIN_NAME);

    static {
        RNI_TYPES.add(NAME_TYPE);
        RNI_TYPES.add(DATE_TYPE);
        RNI_TYPES.add(ADDRESS_TYPE);
    }

    /**
     * Location of the BT root directory.
     */
    private String btRoot;

    /**
     * Constructor called once.
     */
    public RNIPlugin() {
        // Lookup order is system property first, then the jar location. Failing both only logs an
        // error. The constructor never throws, so the node still starts without a usable BT root.
        boolean okToBind = true;
        if (!setBTRootFromProperties()) {
            if (!setBTRootFromJarPath()) {
                LOGGER.error("Could not find BT root directory. RNI plugin will not function.");
                okToBind = false;
            }
        }

        // The license check only logs. A wrong root that exists still stays set in btRoot and
        // Pathnames.
        if (okToBind) {
            // Verify that the license file is present. Catches the case where BT root is incorrectly set.
            String licenseFileName = btRoot + File.separator
                 + "rlp" + File.separator
                 + "rlp" + File.separator
                 + "licenses" + File.separator + "rlp-license.xml";
            File f = new File(licenseFileName);
            if (!f.exists()) {
                LOGGER.error("License file for RNI not found in BT root. BT root may be incorrect. RNI plugin may not function. " + f.getAbsolutePath());
            }
        }
    }


    /**
     * Attempt to figure out BT root relative to the jar path.
     */
    private boolean setBTRootFromJarPath() {
        LOGGER.info("Attempting to set BT root directory from the jar path.");
        File myJarPath;
        try {
            // The code source can be null, for example for classes with no known location; that
            // counts as a failure, not an error.
            CodeSource cs = getClass().getProtectionDomain().getCodeSource();
            if (cs == null) {
                LOGGER.info("Failed to get jar path due to null CodeSource");
                return false;
            }
            // Going through a URI decodes escaped characters such as %20 in the jar location.
            myJarPath = new File(cs.getLocation().toURI());
        } catch (SecurityException ex) {
            LOGGER.info("Failed to get jar path due to SecurityException", ex);
            return false;
        } catch (URISyntaxException ex) {
            LOGGER.info("Failed to get jar path due to URISyntaxException", ex);
            return false;
        }
        // bt_root is expected next to the plugin jar: a jar at D/plugin.jar gives D/bt_root.
        File btRootDir = new File(myJarPath.getParent(), "bt_root");
        String btRootPath = btRootDir.getAbsolutePath();
        return setBTRoot(btRootPath);
    }

    /**
     * Search system properties for BT root.
     */
    private boolean setBTRootFromProperties() {
        LOGGER.info(String.format("Attempting to set BT root directory from the '%s' property.", BT_ROOT_PROPERTY));
        // bt.root is consulted only when bt.rni.root is unset. If bt.rni.root is set to a missing
        // path, the method fails without trying bt.root.
        String btRootDir = System.getProperty(BT_ROOT_PROPERTY);
        if (btRootDir == null) {
            btRootDir = System.getProperty("bt.root");
        }
        return setBTRoot(btRootDir);
    }

    /**
     * Provide path to BT_ROOT, we first validate path to see if it exists. If it does we
     * record it and pass it on to Pathnames. If path wrong return false to
     * indicate failure to set it.
     */
    private boolean setBTRoot(String path) {
        boolean rc = false;
        // A null path fails without logging anything.
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                // btRoot and Pathnames are updated only for a path that exists, so a failed
                // attempt leaves any earlier value untouched.
                btRoot = path;
                Pathnames.setBTRootDirectory(path);
                LOGGER.info(String.format("BT root directory set to '%s'", path));
                rc = true;
            } else {
                LOGGER.info(String.format("BT root directory '%s' does not exist.", path));
            }
        }
        return rc;
    }

    /**
     * This is the only plain ol' action we have, it provides a way to verify that the
     * installation is working.
     */
    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        return Collections.singletonList(new ActionHandler<>(VerifyInstallationAction.INSTANCE,
                TransportVerifyInstallationAction.class));
    }

    /**
     * The name matcher service, so that its matchers are closed with the node.
     */
    @Override
    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        // Registering the class as a node service lets the node call MatchScorerService.close,
        // which closes all cached scorers.
        return Collections.singletonList(MatchScorerService.class);
    }

    /**
     * Describes the REST handlers that this plugin provides.
     *
     * @param settings              the current settings
     * @param restController        the REST controller
     * @param clusterSettings       the current settings
     * @param indexScopedSettings   the index-level settings
     * @param settingsFilter        filter for sensitive values.
     * @param indexNameExpressionResolver resolver for extended index names.
     * @param nodesInCluster        supplies the nodes in the cluster.
     * @return a list of handlers. Each defines a method and a path.
     */
    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
                                             ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings,
                                             SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // RestParameterUniverseAction is the only handler given the node settings.
        return Arrays.asList(
                new RestVerifyInstallationAction(),
                new RestGetVersionAction(),
                new RestPairwiseMatchAction(),
                new RestGetSettingsAction(),
                new RestParameterUniverseAction(settings),
                new RestTokenOverrideAction(),
                new RestStopwordsAction());
    }

    /**
     * Score functions for names, dates, addresses and whole documents.
     * @return one implementation for each type.
     */
    @Override
    public List<ScoreFunctionSpec<?>> getScoreFunctions() {
        // These names are what search requests use to select each function; renaming one breaks
        // existing queries.
        ScoreFunctionSpec<NameScoreFunctionBuilder> nameSpec = new ScoreFunctionSpec<>("name_score",
                NameScoreFunctionBuilder::new, NameScoreFunctionBuilder.PARSER);
        ScoreFunctionSpec<DateScoreFunctionBuilder> dateSpec = new ScoreFunctionSpec<>("date_score",
                DateScoreFunctionBuilder::new, DateScoreFunctionBuilder.PARSER);
        ScoreFunctionSpec<DocScoreFunctionBuilder> docSpec = new ScoreFunctionSpec<>("doc_score",
                DocScoreFunctionBuilder::new, DocScoreFunctionBuilder.PARSER);
        ScoreFunctionSpec<AddressScoreFunctionBuilder> addressSpec = new ScoreFunctionSpec<>("address_score",
                AddressScoreFunctionBuilder::new, AddressScoreFunctionBuilder.PARSER);

        return Arrays.asList(nameSpec, dateSpec, docSpec, addressSpec);
    }

    /**
     * Mapper parsers provide us with special types that can hold named entities into the individual
     * documents.
     *
     * @return a map from type name to mapper parser object.
     */
    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        // Keys are the field types used in index mappings and match RNI_TYPES; changing one breaks
        // existing mappings.
        Map<String, Mapper.TypeParser> mappers = new HashMap<>();
        mappers.put(NAME_TYPE, new NameMapper.TypeParser());
        mappers.put(DATE_TYPE, new DateSpecMapper.TypeParser());
        mappers.put(ADDRESS_TYPE, new AddressSpecMapper.TypeParser());
        return mappers;
    }

    /**
     * A rescorer computes new scores for hits.
     *
     * @return one spec per rescorer
     */
    @Override
    public List<RescorerSpec<?>> getRescorers() {
        // "rni_query" is the rescorer name clients put in search requests.
        return Collections.singletonList(new RescorerSpec<>("rni_query", RNIRescorerBuilder::new,
                RNIRescorerBuilder::fromXContent));
    }

    /**
     * Queries are specs for objects that know how to parse themselves, and the infrastructure's method
     * for getting stuff they need from the query so they can make themselves.
     *
     * @return list of spec
     */
    @Override
    public List<QuerySpec<?>> getQueries() {
        // "rni_function_score" is the query name clients use in search requests.
        return Collections.singletonList(new QuerySpec<>("rni_function_score",
                RNIFunctionScoreQueryBuilder::new, RNIFunctionScoreQueryBuilder::fromXContent));
    }

    public static class Params extends StaticParameterSet {
        boolean enablePromisingTermFiltering;
        boolean enableDynamicConfigurationEndpoints;

        @Override
        protected void setUp() {
            // The keys read here must match the parameter names exactly.
            enablePromisingTermFiltering = getBoolean("enablePromisingTermFiltering");
            enableDynamicConfigurationEndpoints = getBoolean("enableDynamicConfigurationEndpoints");
        }
    }
}
