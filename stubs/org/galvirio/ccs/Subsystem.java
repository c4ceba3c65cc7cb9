package org.galvirio.ccs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentPeriodicTaskService;
import org.galvirio.ccs.services.AgentPropertiesService;
import org.galvirio.ccs.services.DataProviderDictionaryService;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * Stand-in for the framework's agent: its component tree, lookups, settings and life cycle, its
 * services and periodic tasks, its status bus and its console.
 */
public class Subsystem {

    private final String name;

    private final List<Object> services = List.of(new AgentPropertiesService(),
            new DataProviderDictionaryService(), new AgentPeriodicTaskService(), new AlertService());

    private final List<KeyValueData> published = new CopyOnWriteArrayList<>();

    // Each component's name and children, parents before children; the agent is the root.
    private final Map<Object, String> names = new LinkedHashMap<>();

    private final Map<Object, List<Object>> children = new LinkedHashMap<>();

    public Subsystem(final String name, final AgentInfo.AgentType type) {
        this.name = name;
        names.put(this, name);
        children.put(this, new ArrayList<>());
    }

    public <T> T getAgentService(final Class<T> type) {
        return find(services.stream(), type);
    }

    /**
     * Prints the frame's values on one line and keeps the item for getPublishedData.
     */
    public void publishSubsystemDataOnStatusBus(final KeyValueData data) {
        published.add(data);
        StringJoiner values = new StringJoiner(", ");
        for (Field field : data.getValue().getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                values.add(field.getName() + "=" + get(field, data.getValue()));
            }
        }
        System.out.println(String.format("%s status %s: %s", name, data.getKey(), values));
    }

    /**
     * What was published, oldest first.
     */
    public List<KeyValueData> getPublishedData() {
        return published;
    }

    public void addChild(final Object parent, final String childName, final Object child) {
        children.get(parent).add(child);
        children.put(child, new ArrayList<>());
        names.put(child, childName);
    }

    /**
     * The first component of the tree, or else the first service, of the given type.
     */
    public <T> T getComponent(final Class<T> type) {
        return find(Stream.concat(names.keySet().stream(), services.stream()), type);
    }

    /**
     * Fills the lookup fields, sets each setting "component.field" into its field, runs build,
     * init, postInit and start over the tree, then starts the periodic tasks.
     */
    public void startAgent(final Properties settings) throws ReflectiveOperationException {
        for (Object component : names.keySet()) {
            for (Field field : component.getClass().getDeclaredFields()) {
                LookupField lookup = field.getAnnotation(LookupField.class);
                if (lookup != null) {
                    set(field, component, lookup.strategy() == LookupField.Strategy.TREE
                            ? getComponent(field.getType())
                            : find(children.get(component).stream(), field.getType()));
                }
            }
        }
        for (String key : settings.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            Object component = names.entrySet().stream()
                    .filter(entry -> entry.getValue().equals(key.substring(0, dot)))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No component for " + key))
                    .getKey();
            Field field = component.getClass().getDeclaredField(key.substring(dot + 1));
            set(field, component, convert(field.getType(), settings.getProperty(key).trim()));
        }
        List<Consumer<HasLifecycle>> steps = List.of(HasLifecycle::build, HasLifecycle::init,
                HasLifecycle::postInit, HasLifecycle::start);
        for (Consumer<HasLifecycle> step : steps) {
            names.keySet().stream().filter(HasLifecycle.class::isInstance).map(HasLifecycle.class::cast)
                    .forEach(step);
        }
        getAgentService(AgentPeriodicTaskService.class).startTasks();
    }

    public void shutdownAgent() {
        getAgentService(AgentPeriodicTaskService.class).shutdown();
    }

    /**
     * Runs each line "command word..." as the @Command method of that name, its words converted
     * to the method's String and double parameters, and prints what it returns or the message of
     * what it throws. Stops at "exit" or the end of input.
     */
    public void runConsole(final BufferedReader in, final PrintStream out) throws IOException {
        for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String result = execute(words);
                if (result != null) {
                    out.println(result.stripTrailing());
                }
            }
        }
        shutdownAgent();
    }

    private String execute(final String[] words) {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Command.class) && method.getName().equals(words[0])
                    && method.getParameterCount() == words.length - 1) {
                try {
                    Object[] args = new Object[words.length - 1];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = convert(method.getParameterTypes()[i], words[i + 1]);
                    }
                    Object result = method.invoke(this, args);
                    return result == null ? null : result.toString();
                } catch (InvocationTargetException exc) {
                    return "Error: " + exc.getCause().getMessage();
                } catch (ReflectiveOperationException | RuntimeException exc) {
                    return "Error: " + exc.getMessage();
                }
            }
        }
        return String.format("Error: no command %s with %d arguments.", words[0], words.length - 1);
    }

    private static <T> T find(final Stream<?> candidates, final Class<T> type) {
        return candidates.filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private static Object convert(final Class<?> type, final String text) {
        if (type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == double.class) {
            return Double.valueOf(text);
        }
        if (type == Duration.class) {
            return Duration.parse(text);
        }
        return text;
    }

    private static void set(final Field field, final Object target, final Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(final Field field, final Object target) {
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
