// Stand-in for Brigadier's com.mojang.brigadier.tree.LiteralCommandNode: a node matched by one fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class LiteralCommandNode<S> extends CommandNode<S> {

    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        String rest = reader.getRemaining();
        int end = rest.indexOf(' ');
        if (!(end < 0 ? rest : rest.substring(0, end)).equals(getName())) return false;
        reader.setCursor(reader.getCursor() + getName().length());
        return true;
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only the typed part is lowercased, so literal Foo is not offered for f, while Brigadier
        // lowercases both.
        if (getName().startsWith(builder.getRemaining().toLowerCase())) builder.suggest(getName());
        return builder.buildFuture();
    }
}
