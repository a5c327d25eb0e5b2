/*
 * Runs privileged operations (opening sockets, launching processes, reading system properties,
 * opening files) inside AccessController.doPrivileged, so they are checked against this class's
 * permissions rather than its callers'. Environment lookup extracts an OS-specific helper from the
 * JAR's /code/bin/ resources into a fresh temporary directory, makes it executable outside
 * Windows, then runs it with the variable name and returns its standard output. StartCNEXT, on
 * Windows only, extracts a second helper once, builds a launch command from that helper's output,
 * caches it, and runs it with an optional quoted -object argument. Static result codes make each
 * extraction happen at most once per class load: 0 means not yet tried, -1 failed, 1 done.
 */
package com.lanvebex.com.sys;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Method execution within an AccessController.
 * getenv is performed by launching a bundled executable.
 */           

public class CATSysSignedCalls
	{

    /**
     * Prefix of the getenv helper's resource name; initExec appends the tag from getOSType and, if
     * the bare name is missing, ".exe".
     */
    private static String exe_basename="CATSysNative_getenv_";

    /**
     * Cached outcome of initExec: 0 before the first attempt, -1 after a failure, 1 once the
     * helper is in place; any nonzero value is returned at once on later calls.
     */
    private static int   initExec_rc=0;
    /**
     * Cached outcome of initStartCNEXT, with the same 0 / -1 / 1 meaning as initExec_rc.
     */
    private static int   initStartCNEXT_rc=0;

    /**
     * Launch command built by initStartCNEXT from its helper's output, reused by every later
     * StartCNEXT call.
     */
    private static String CNEXT_full_command_line=null;

    /**
     * Full path of the extracted getenv helper, stored by initExec on success; getenv puts it in
     * front of the variable name.
     */
    private static String getenv_path=null;


    /**
     * Any exception while connecting is printed and null is returned, so callers must test the
     * result for null.
     */
    public static Socket getSocket(final String host,final int port)
	{
		return (Socket) AccessController.doPrivileged(new PrivilegedAction()
			 {
			 public Object run()
			      {
                  try


				      {
                 return new Socket(host, port);
                  }
                  catch (Exception e)
                  {
                  System.out.println("ERROR: CATSysSignedCalls.getSocket(): "+e.getMessage());
                  e.printStackTrace();
                  }
                  return null;
                }
              }) ;
	}
/**
 * Runtime.exec with a single string splits the command on whitespace, so the parts of a path or
 * argument that contain spaces become separate arguments; returns null if the launch throws.
 */
public static Process exec(String command)
    {
      // Copied into a final local because the anonymous PrivilegedAction can only capture final
      // variables.
      final String final_command;
      final_command=command;
      return (Process) AccessController.doPrivileged(new PrivilegedAction()
                                                 {
                                                 public Object run()
                                                      {
                                                      try
                                                          {
                                                          return Runtime.getRuntime().exec(final_command);
                                                          }
                                                      catch (Exception e)
                                                          {
                                                          System.out.println("ERROR: CATSysSignedCalls.exec(): "+e.getMessage());
                                                          e.printStackTrace();
                                                          }
                                                      return null;
                                                      }
                                                 }
                                                 );
      }

/**
 * Returns null when the key is not set.
 */
public static String getProperty(String key)
	{
	final String final_key;
	final_key=key;
	return (String) AccessController.doPrivileged(new PrivilegedAction()
		 {
		 public Object run()
			  {
			      return System.getProperty(final_key);
		      }
	  }) ;
	}


/**
 * Example: with getenv_path "/tmp/CATSysSignedCalls42/CATSysNative_getenv_SUN" and _name "HOME",
 * the command is that path, a space, then HOME. Returns null on any failure, including a nonzero
 * exit of the helper.
 */
public static String getenv(String _name)
    {
    if (initExec() == -1)
        return null;

    String command=getenv_path;
    command=command+" ";
    command=command+_name;
    // The name must not contain spaces, since exec splits the command string on whitespace.
    Process p = exec(command);
    if (p == null)
        return null;
    DataInputStream stdout = new DataInputStream(p.getInputStream());

    // The output is read only after the process has ended.
    try { p.waitFor();
         } 
    catch (InterruptedException e)
         {System.out.println("CATSysSignedCalls.getenv() error  InterruptedException"); 
          e.printStackTrace();
          return null;
         }


    // A nonzero exit code from the helper yields null rather than an empty string.
    if (p.exitValue() != 0)
        return null;
        
    String out=null;
    try {
    // The buffer is sized by available() and decoded with the platform default charset; no output
    // gives an empty string.
    int size = stdout.available();
    byte BufferForString[]=new byte[size];
    stdout.readFully(BufferForString);
        out = new String(BufferForString);
        }
    catch (IOException e)  {System.out.println("CATSysSignedCalls.getenv() error  InterruptedException"); 
          e.printStackTrace();
          return null;}
    return out;
    }

/**
 * Extracts the getenv helper into a new temporary directory and records its path; returns 0 on the
 * first success, the cached code on later calls, and -1 on failure.
 */
static private int initExec()
    {
    if (initExec_rc != 0)
        return initExec_rc;

    try{
    String os_client = getOSType();
    if (os_client == null)
        {
        System.out.println("Error  CATSysSignedCalls: cannot determine client OS type");
        initExec_rc = -1;
        return -1;
        }

    // Example: on Solaris getOSType gives "SUN", so the resource looked up is
    // /code/bin/CATSysNative_getenv_SUN.
    String exe_name = exe_basename + os_client;

    // the executable must be located here in the main JAR
    String path_exe_in_jar = "/code/bin/";
    path_exe_in_jar = path_exe_in_jar + exe_name;

    // Load the .exe from the main Jar
    InputStream is_exe =
        CATSysSignedCalls.class.getResourceAsStream(path_exe_in_jar);

    if (is_exe == null)
        {
        System.out.println("CATSysSignedCalls: Unable to find" + path_exe_in_jar + " in the main JAR. Retrying with .exe extension ...");
        //  in some cases, we must add .exe
        path_exe_in_jar = path_exe_in_jar + ".exe";
        is_exe =
            CATSysSignedCalls.class.getResourceAsStream(path_exe_in_jar);

        
        if (is_exe == null)
            {
            System.out.println("Error  CATSysSignedCalls: Unable to find" + path_exe_in_jar + " in the main JAR");
            initExec_rc = -1;
            return -1;
            }
        else
            {
            // The suffix is added to exe_name too, so the copied file keeps the .exe name.
            exe_name = exe_name + ".exe";
            }
        }

    // Final copy so the PrivilegedAction below can read the stream.
    final InputStream finale_is_exe=is_exe;

    // Let copy the executable in a new directory of the temporary directory
    String temp_file = newTempDirectory();
    if (temp_file == null)
        {
        initExec_rc = -1;
        return -1;
        }
    // newTempDirectory's result already ends with the separator, so the name is appended directly.
    temp_file = temp_file + exe_name;

    final String f_str = temp_file;

    
    // Copies the resource byte by byte to the temporary file; an IOException is printed, not
    // rethrown.
    AccessController.doPrivileged
        ( new PrivilegedAction()
            {
            public Object run()
                {
                try
                    {
                    FileOutputStream fo = new FileOutputStream(f_str);
                    int val_read = finale_is_exe.read();
                    while (val_read >= 0)
                        {
                        fo.write(val_read);
                        val_read = finale_is_exe.read();
                        }

                    finale_is_exe.close();
                    fo.close();
                    }
                catch (IOException e)
                    {
                    System.out.println("ERROR: CATSysSignedCalls.initExec(): "+e.getMessage());
                    e.printStackTrace();
                    }

                initExec_rc = -1;
                return null;
                }
            }
            );

    // Let's fix the permission as it is executed by the binary system for Unix and not by java
    // otherwise nothing to do
    //
// If OS_NT return
  if (os_client == "WINDOWS")
		{
    // On Windows the copied file runs without a permission change, so the path is stored here.
    initExec_rc = 1;
    getenv_path=temp_file;
    return 0;
    }

    // test is true only for Unix or AIX

    String chmod = "chmod +x ";
    // On the other OS tags the copy is made executable before getenv can run it.
    chmod = chmod + temp_file;
    // waitFor makes sure the mode change has finished first; if exec returns null, the
    // NullPointerException is caught below and init is marked as failed.
    exec(chmod).waitFor();
    initExec_rc=1;
    getenv_path=temp_file;
    return 0;
    }
    catch (Exception e)
   	     {
		 // Any exception in the steps above, including an interrupted waitFor, records -1, so
		 // later calls return -1 without retrying.
		 initExec_rc = -1;
		 System.out.println("ERROR: CATSysSignedCalls.initExec(): "+e.getMessage());
        e.printStackTrace();
		 return -1;
		}
	}

/**
 * Maps os.name to a tag, checking Windows first: "Windows 10" matches startsWith("Windows") and
 * gives "WINDOWS", "SunOS 5.10" gives "SUN", and "Linux" matches nothing, so a message is printed
 * and null is returned.
 */
public static String getOSType()
    {
	String os = getProperty ("os.name");

    if (os == null) return null;

	// WINDOWS

    if (os.indexOf("Windows NT") != -1 
        || os.indexOf("Windows 2000") != -1
        || os.indexOf("Windows XP") != -1
        || os.indexOf("Windows 2003") != -1
        || os.startsWith("Windows"))  // the later ones, all of the NT family too
        {
        return "WINDOWS";
        }

    // UNIX

    if (os.indexOf("Solaris") != -1
        || os.indexOf("SunOS") != -1)
        {
        return "SUN";
        }

    if (os.indexOf("AIX") != -1)
        {
        return "AIX";
        }

    if (os.indexOf("IRIX") != -1 || os.indexOf("Irix") != -1)
        {
        return "IRIX";
        }

    if (os.indexOf("HP-UX") != -1)
        {
        return "HP";
        }

    // no match found
    System.out.println("CATSysSignedCalls.getOSType failed for "+os);    
    return null;
    }


/**
 * A null or empty name returns null without creating a File.
 */
public static File getFile ( String filename )
   	{
    if (filename == null || filename.length() == 0)
        return null;

    final String final_filename;
    final_filename = filename;
    return (File) AccessController.doPrivileged(new PrivilegedAction()
        {
        public Object run()
            {
                return new File(final_filename);
    			}
        } );
	}

/**
 * Returns null for a null file or when opening fails.
 */
public static FileInputStream newFileInputStream ( File file)
	{
    if (file == null)
        return null;
    final File final_file;
    final_file = file;
    return (FileInputStream) AccessController.doPrivileged(new PrivilegedAction()
        {
        public Object run()
            {
            try
                {
                return new FileInputStream (final_file);
                }
            catch (Exception e) 
                {
                System.out.println("ERROR: CATSysSignedCalls.newFileInputStream(): "+e.getMessage());
                e.printStackTrace();
                } 
            return null;
    			}
        } );
	}

/**
 * Returns -1 outside Windows or when initialisation fails, otherwise 0 after passing the command
 * to exec.
 */
public static int StartCNEXT(String arg, String reserved)
    {
    String os_client = getOSType();
    if (os_client == null || os_client != "WINDOWS")
        {
        System.out.println("CATSysSignedCalls.StartCNEXT() os_type  null or not WINDOWS" );    
        return -1;
        }
        
    if (initStartCNEXT() == -1)
        {
        System.out.println("CATSysSignedCalls.StartCNEXT()  init failed \n" );    
        return -1;
        }

    
    String command_to_exec=CNEXT_full_command_line;
    // Example: arg a"b appends -object "a\"b" to the cached command.
    if (arg != null && arg != "")
        {
        command_to_exec=command_to_exec+" -object \"";
        command_to_exec=command_to_exec+escapeQuotedArgument(arg);
        command_to_exec=command_to_exec+"\"";
        }
        
    System.out.println("CATSysSignedCalls.StartCNEXT()  execs  " + command_to_exec);
        
    exec(command_to_exec);

    return 0;
    }

// Escapes quotes and the backslashes preceding them (or the end of the value)
// so that the value stays a single argument inside surrounding double quotes
private static String escapeQuotedArgument(String value)
    {
    // Backslashes are counted until a character that is not a backslash; before a quote, each
    // counted one is doubled and one more escapes the quote. Trace: x\"y becomes x\\\"y.
    StringBuffer sb = new StringBuffer();
    int backslashes = 0;
    for (int i = 0; i < value.length(); i++)
        {
        char c = value.charAt(i);
        if (c == '\\')
            {
            backslashes++;
            }
        else if (c == '"')
            {
            for (int j = 0; j < backslashes; j++)
                sb.append('\\');
            sb.append('\\');
            backslashes = 0;
            }
        else
            {
            backslashes = 0;
            }
        sb.append(c);
        }
    // Trailing backslashes are doubled so the closing quote added by StartCNEXT is not escaped: a\
    // becomes a\\.
    for (int j = 0; j < backslashes; j++)
        sb.append('\\');
    return sb.toString();
    }

/**
 * Extracts the fixed Windows helper with no .exe fallback, runs it without arguments, and turns
 * its output into CNEXT_full_command_line; returns 0 on the first success and the cached code on
 * later calls.
 */
private static int initStartCNEXT()
    {
    if (initStartCNEXT_rc != 0)
        return initStartCNEXT_rc;

    String exe_name = "CATSysNative_findreg_WINDOWS.exe";
    // the executable must be located here in the main JAR
    String path_exe_in_jar = "/code/bin/";
    path_exe_in_jar = path_exe_in_jar + exe_name;

     
    // Load the .exe from the main Jar
    InputStream is_exe =
        CATSysSignedCalls.class.getResourceAsStream(path_exe_in_jar);

    if (is_exe == null)
        {
        System.out.println("Error  CATSysSignedCalls: Unable to find" + path_exe_in_jar + " in the main JAR");
        initStartCNEXT_rc = -1;
        return -1;
        }

    final InputStream finale_is_exe=is_exe;

    // Let copy the executable in a new directory of the temporary directory
    String temp_file = newTempDirectory();
    if (temp_file == null)
        {
        initStartCNEXT_rc = -1;
        return -1;
        }
    temp_file = temp_file + exe_name;

    final String f_str = temp_file;

    
    AccessController.doPrivileged
        ( new PrivilegedAction()
            {
            public Object run()
                {
                try
                    {
                    FileOutputStream fo = new FileOutputStream(f_str);
                    int val_read = finale_is_exe.read();
                    while (val_read >= 0)
                        {
                        fo.write(val_read);
                        val_read = finale_is_exe.read();
                        }

                    finale_is_exe.close();
                    fo.close();
                    }
                catch (IOException e)
                    {
                    System.out.println("ERROR: CATSysSignedCalls.initStartCNEXT(): "+e.getMessage());
                    e.printStackTrace();
                    }

                initStartCNEXT_rc = -1;
                return null;
                }
            }
            );
       
    // The helper's output must contain CNEXT, then -env, with -object after -env; otherwise -1 is
    // returned.
    Process p = exec(temp_file);
    if (p == null)
        return -1;
    DataInputStream stdout = new DataInputStream(p.getInputStream());

    try { p.waitFor();
         } 
    catch (InterruptedException e)
         {System.out.println("CATSysSignedCalls.getenv() error  InterruptedException"); 
          e.printStackTrace();
          return -1;
         }


    if (p.exitValue() != 0)
        return -1;
        
    String out=null;
    try {
    int size = stdout.available();
    byte BufferForString[]=new byte[size];
    stdout.readFully(BufferForString);
        out = new String(BufferForString);
        }
    catch (IOException e)  {System.out.println("CATSysSignedCalls.initStartCNEXT() error  InterruptedException"); 
          e.printStackTrace();
          return -1;}

    System.out.println("CATSysSignedCalls.initStartCNEXT for  : " + temp_file + " returns " + out);
    
    // Build the CATStart command: the path up to CNEXT, then the -env options up to -object
    int index_env=out.indexOf("-env");
    // Both markers must be present before the output is cut.
    int index_CNext=out.indexOf("CNEXT");
    if (index_env == -1 || index_CNext == -1)
        return -1;
    // Trace: for output "C:\A\CNEXT.exe" -env E -direnv D -object o, left becomes
    // "C:\A\CATStart.exe" and right becomes -env E -direnv D, so the command line is the two
    // joined together.
    String right=out.substring(index_env);
    // -object is searched only after -env, so an earlier occurrence is ignored.
    int index_object=right.indexOf("-object");
    if (index_object == -1)
        return -1;
    right = right.substring(0,index_object);
    String left=out.substring(0,index_CNext);
    left=left+"CATStart.exe\" ";
    CNEXT_full_command_line=left+right;
    // Later StartCNEXT calls return here at once and reuse the stored command line.
    initStartCNEXT_rc = 1;
    return 0;

    }

// Makes a new directory in the temporary directory, that no other user can write to,
// and returns its path ending with the separator, or null
private static String newTempDirectory()
    {
    // The property is read via getProperty; Files.createTempDirectory adds a unique suffix to the
    // prefix. A missing java.io.tmpdir makes Paths.get throw, which is caught, so null is
    // returned.
    return (String) AccessController.doPrivileged(new PrivilegedAction()
        {
        public Object run()
            {
            try
                {
                return Files.createTempDirectory(Paths.get(getProperty ("java.io.tmpdir")), "CATSysSignedCalls") + File.separator;
                }
            catch (Exception e)
                {
                System.out.println("ERROR: CATSysSignedCalls.newTempDirectory(): "+e.getMessage());
                e.printStackTrace();
                }
            return null;
            }
        } );
    }

    }
