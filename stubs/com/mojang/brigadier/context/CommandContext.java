// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: the source and the parsed arguments of a run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {

    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        // int.class always throws here because isInstance fails, while Brigadier maps primitives
        // to wrappers.
        if (!type.isInstance(value)) throw new IllegalArgumentException("No argument " + name);
        return type.cast(value);
    }
}
