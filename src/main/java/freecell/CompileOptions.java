package freecell;

/**
 * Compile-time constants, so code guarded by a false switch is left out of the build.
 */
class CompileOptions
{
    // Compile time switches

    public static final boolean debug=false;

    // Allows for some older phones

    public static final boolean hasMIDP2=true;

    public static final boolean nokia6230i=false;

    public static final boolean otherPhones=true;
};
