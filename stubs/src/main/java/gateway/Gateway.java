// Stands in for the gateway, the host that loads this plug-in: it does the gateway's part and no
// more.
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.gravitee.common.service.AbstractService;
import io.gravitee.node.api.Node;
import io.gravitee.node.opentelemetry.OpenTelemetryFactory;
import io.gravitee.reporter.api.Reportable;
import io.gravitee.reporter.api.Reporter;
import io.gravitee.reporter.api.v4.log.Log;
import io.gravitee.reporter.api.v4.log.MessageLog;
import io.opentelemetry.exporter.logging.otlp.OtlpJsonLoggingLogRecordExporter;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Gateway {

    /**
     * Runs the plug-in on the reportables in the JSON file named by the first argument. The
     * gateway's settings are the JVM's system properties.
     */
    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            Reporter reporter = deploy(
                context,
                new OpenTelemetryFactory(OtlpJsonLoggingLogRecordExporter.create())
            );
            reporter.start();
            ObjectMapper mapper = new ObjectMapper();
            for (JsonNode node : mapper.readTree(new File(args[0]))) {
                String type = ((ObjectNode) node).remove("type").asText();
                Class<? extends Reportable> kind = "log".equals(type) ? Log.class : MessageLog.class;
                Reportable reportable = mapper.treeToValue(node, kind);
                if (reporter.canHandle(reportable)) {
                    reporter.report(reportable);
                }
            }
            reporter.stop();
        }
    }

    /**
     * Loads the plug-in that plugin.properties names into the context, with the gateway's beans,
     * and returns its reporter, not yet started.
     */
    public static Reporter deploy(AnnotationConfigApplicationContext context, OpenTelemetryFactory factory)
        throws Exception {
        Properties descriptor = new Properties();
        try (InputStream in = Gateway.class.getClassLoader().getResourceAsStream("plugin.properties")) {
            descriptor.load(in);
        }
        Class<?> pluginClass = Class.forName(descriptor.getProperty("class"));
        context.registerBean(Node.class, GatewayNode::new);
        context.registerBean(OpenTelemetryFactory.class, () -> factory);
        context.scan(pluginClass.getPackageName());
        context.registerBean(pluginClass);
        context.refresh();
        return (Reporter) context.getBean(pluginClass);
    }

    static class GatewayNode extends AbstractService<Node> implements Node {

        @Override
        public String id() {
            return "gateway-node";
        }

        @Override
        public String name() {
            return "Gateway stand-in";
        }

        @Override
        public String application() {
            return "gio-apim-gateway";
        }
    }
}
