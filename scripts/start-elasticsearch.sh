#!/usr/bin/env bash
# Starts Elasticsearch 7.13.4 on 127.0.0.1 with the RNI plugin (and the painless stand-in) installed.
# Usage: scripts/start-elasticsearch.sh [port]      (default 9200; ES_HOME sets where the node lives)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${1:-${PORT:-9200}}"
ES_VERSION=7.13.4
ES_HOME="${ES_HOME:-$PWD/target/elasticsearch-$ES_VERSION}"
ES_USER=elasticsearch
export ES_JAVA_HOME="${ES_JAVA_HOME:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}}"

RNI_ZIP=$(ls target/releases/rni-elasticsearch-plugin-*.zip 2>/dev/null | head -n 1 || true)
PAINLESS_ZIP=$(ls stubs/painless/target/releases/painless-standin-*.zip 2>/dev/null | head -n 1 || true)
if [ -z "$RNI_ZIP" ] || [ -z "$PAINLESS_ZIP" ]; then
    mvn -B -q -f stubs/pom.xml install -DskipTests
    mvn -B -q package -DskipTests
    RNI_ZIP=$(ls target/releases/rni-elasticsearch-plugin-*.zip | head -n 1)
    PAINLESS_ZIP=$(ls stubs/painless/target/releases/painless-standin-*.zip | head -n 1)
fi

if [ ! -x "$ES_HOME/bin/elasticsearch" ]; then
    mvn -B -q dependency:unpack \
        -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:$ES_VERSION:zip \
        -DoutputDirectory="$(dirname "$ES_HOME")"
fi

# (Re)install a plugin when its zip is newer than its last install; edits to an installed bt_root stay otherwise.
install_plugin() {
    local name=$1 zip=$2
    if [ ! -f "$ES_HOME/.installed-$name" ] || [ "$zip" -nt "$ES_HOME/.installed-$name" ]; then
        if [ -d "$ES_HOME/plugins/$name" ]; then
            "$ES_HOME/bin/elasticsearch-plugin" remove --silent "$name"
        fi
        "$ES_HOME/bin/elasticsearch-plugin" install --batch --silent "file://$(readlink -f "$zip")"
        touch "$ES_HOME/.installed-$name"
    fi
}
install_plugin painless-standin "$PAINLESS_ZIP"
install_plugin rni "$RNI_ZIP"

mkdir -p "$ES_HOME/logs"
run=()
if [ "$(id -u)" = 0 ]; then
    # Elasticsearch refuses to run as root: run it as an ordinary user.
    id -u "$ES_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$ES_USER"
    chown -R "$ES_USER" "$ES_HOME"
    run=(runuser -u "$ES_USER" --)
fi

PID_FILE="$ES_HOME/elasticsearch.pid"
rm -f "$PID_FILE"
"${run[@]}" env ES_JAVA_HOME="$ES_JAVA_HOME" ES_JAVA_OPTS="${ES_JAVA_OPTS:--Xms512m -Xmx512m}" \
    "$ES_HOME/bin/elasticsearch" -d -p "$PID_FILE" \
    -Ediscovery.type=single-node -Enetwork.host=127.0.0.1 -Ehttp.port="$PORT" -Etransport.port=$((PORT + 100)) \
    </dev/null >>"$ES_HOME/logs/startup.out" 2>&1

for _ in $(seq 1 120); do
    if curl -sf "http://127.0.0.1:$PORT/" >/dev/null; then
        echo "Elasticsearch $ES_VERSION with the RNI plugin answers on http://127.0.0.1:$PORT"
        echo "Log: $ES_HOME/logs/elasticsearch.log"
        echo "Stop it with: kill \$(cat $PID_FILE)"
        exit 0
    fi
    sleep 1
done
echo "Elasticsearch did not answer on port $PORT; see $ES_HOME/logs/elasticsearch.log" >&2
exit 1
