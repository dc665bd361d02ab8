/*
 * Global map from '@'-prefixed symbol names to ADDRESS objects, filled by the assembler and read
 * by ADDRESS.v(); putting a name again replaces its entry.
 */
package DorneRo;

import java.util.HashMap;

public class SymbolTable {
    private static HashMap<String, ADDRESS> symbolTable = new HashMap<String, ADDRESS>();

    public static void putSymbol(String symbol, long address) {
        ADDRESS addr = new ADDRESS(symbol, address);
        symbol = (symbol.charAt(0) != '@' ? "@" + symbol : symbol);
        symbolTable.put(symbol, addr);
    }

    public static ADDRESS getSymbol(String symbol) {
        // The name is used as given with no '@' normalization, so callers must pass the prefixed
        // form that putSymbol stores.
        return symbolTable.get(symbol);
    }
}
