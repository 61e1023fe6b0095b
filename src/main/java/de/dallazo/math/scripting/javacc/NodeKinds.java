package de.dallazo.math.scripting.javacc;

/**
 * <pre>
 * interface with kind names for the syntax tree
 * </pre>
 *
 */
public interface NodeKinds {
    /**
     * Interface fields are implicitly static final, but the array elements can still be changed by
     * any code that holds it.
     */
    public String[] names = 
      new String[] {"Script", "Assign", "Define", 
      "JavaNative", "values", "value","Args", "void", 
      "Plus", "Minus", "Mult", "Div","Pow",
      "Unary","Bracket","Fct", "Params", 
      "Id", "Int", "Float"};
}
