import com.cysaro.gamecabinet.Main;

/*
 * JarMain.java:
 *
 * Entry point used when the program is packaged into a jar; it delegates to Main.
 */
public class JarMain 
{
    /**
     * Passes the arguments through unchanged; all startup work happens in Main.
     */
    public static void main(String[] args) 
    {
        Main.main(args);
    }
}
