import com.lanvebex.com.sys.CATSysSignedCalls;

/**
 * Shows a caller of the library: prints the client's OS family and the value of one environment variable.
 */
public class GetenvExample
    {
    public static void main(String[] args)
        {
        System.out.println(CATSysSignedCalls.getOSType());
        System.out.println(CATSysSignedCalls.getenv(args[0]));
        }
    }
