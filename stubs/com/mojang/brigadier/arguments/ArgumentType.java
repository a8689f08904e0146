// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: reads an argument's value from a typed line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public interface ArgumentType<T> {

    T parse(StringReader reader);
}
