/* Stand-in for the painless script language, which is not served for Elasticsearch 7.13. */
package org.elasticsearch.painless.standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.ScriptPlugin;
import org.elasticsearch.script.ScriptContext;
import org.elasticsearch.script.ScriptEngine;
import org.elasticsearch.script.UpdateScript;

/**
 * Registers the script language {@code painless} for update scripts of the one form
 * {@code ctx._source.<field> += params.<name>}, adding a number parameter to a number field.
 */
public class PainlessStandinPlugin extends Plugin implements ScriptPlugin {
    private static final Pattern INCREMENT =
            Pattern.compile("\\s*ctx\\._source\\.(\\w+)\\s*\\+=\\s*params\\.(\\w+)\\s*;?\\s*");

    @Override
    public ScriptEngine getScriptEngine(Settings settings, Collection<ScriptContext<?>> contexts) {
        return new ScriptEngine() {
            @Override
            public String getType() {
                return "painless";
            }

            @Override
            public <T> T compile(String name, String code, ScriptContext<T> context, Map<String, String> options) {
                Matcher m = INCREMENT.matcher(code);
                // Painless compiles its whole language for many script contexts, but this stub
                // accepts only an update script of the single += form and throws
                // IllegalArgumentException for anything else.
                if (context != UpdateScript.CONTEXT || !m.matches()) {
                    throw new IllegalArgumentException("The painless stand-in runs only update scripts of the form "
                            + "ctx._source.<field> += params.<name>, not: " + code);
                }
                String field = m.group(1);
                String param = m.group(2);
                UpdateScript.Factory factory = (params, ctx) -> new UpdateScript(params, ctx) {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void execute() {
                        Map<String, Object> source = (Map<String, Object>) getCtx().get("_source");
                        source.put(field, add((Number) source.get(field), (Number) getParams().get(param)));
                    }
                };
                return context.factoryClazz.cast(factory);
            }

            @Override
            public Set<ScriptContext<?>> getSupportedContexts() {
                // Only the update context is reported, where Painless supports many.
                return Collections.singleton(UpdateScript.CONTEXT);
            }
        };
    }

    private static Number add(Number a, Number b) {
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return a.doubleValue() + b.doubleValue();
        }
        return a.longValue() + b.longValue();
    }
}
