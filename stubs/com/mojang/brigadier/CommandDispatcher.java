// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: runs a typed line through the registered trees and asks them for suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new LiteralCommandNode<>("", null);

    public void register(LiteralCommandNode<S> node) {
        root.addChild(node);
    }

    /** Runs the line, which a command of the trees must take whole. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        StringReader reader = new StringReader(input, 0);
        while (reader.getCursor() < input.length()) {
            if (node != root) {
                if (input.charAt(reader.getCursor()) != ' ') throw new CommandSyntaxException("Incorrect argument");
                reader.setCursor(reader.getCursor() + 1);
            }
            CommandNode<S> next = null;
            // The first child that parses is kept, with no backtracking. Brigadier instead tries
            // each relevant child and keeps the best parse.
            for (CommandNode<S> child : node.getChildren()) {
                int start = reader.getCursor();
                if (child.parse(reader, arguments)) {
                    next = child;
                    break;
                }
                reader.setCursor(start);
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incorrect command");
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The suggestions for the last word of the line, from the node it lies under. */
    public List<String> getCompletionSuggestions(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int start = 0;
        descend:
        while (true) {
            for (CommandNode<S> child : node.getChildren()) {
                StringReader reader = new StringReader(input, start);
                if (child.parse(reader, arguments) && reader.getCursor() < input.length()
                        && input.charAt(reader.getCursor()) == ' ') {
                    node = child;
                    start = reader.getCursor() + 1;
                    continue descend;
                }
            }
            break;
        }
        List<String> result = new ArrayList<>();
        CommandContext<S> context = new CommandContext<>(source, arguments);
        for (CommandNode<S> child : node.getChildren()) {
            // Each future is joined at once and the texts are concatenated in child order.
            // Brigadier's getCompletionSuggestions takes a parse result and returns a future.
            result.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
        }
        return result;
    }
}
