/*
 * Submits a job to YARN as an ApplicationMaster, built from a percent-encoded JSON job request,
 * and can kill a submitted application. main reads the command-line options and passes the
 * job_json text to submit. submit calls parseJobJson, which uses decodeString and then fills the
 * instance fields for the job. From those fields submit builds the container launch context: local
 * resources for the AM jar and an optional log4j.properties, delegation tokens when security is
 * on, the CLASSPATH environment and the launch command. The constructor creates and starts the
 * YarnClient, which submit and kill then share, so one launcher can submit many jobs in turn; job
 * values live in instance fields that every submit call on that launcher shares.
 */
package com.ralnoro.grid.provider.yarn.tkegrid;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnClusterMetrics;
import org.apache.hadoop.yarn.client.api.InvalidContainerRequestException;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.ConverterUtils;
import org.apache.hadoop.yarn.util.Records;
import org.mortbay.util.ajax.JSON;

/**
 * The client that launches the ApplicationMaster for the job.
 */
public class JobLauncher {

   /**
    * Option names accepted by main as -name value; job_json is required, and use_log4j takes an
    * integer where any non-zero value turns on the log4j.properties fallback in submit.
    */
   private static final String CLI_ARG_SITE_CONFIG       = "site_config";
   private static final String CLI_ARG_JOB_JSON          = "job_json";
   private static final String CLI_ARG_USE_LOG4J_FILE    = "use_log4j";
   private static final String CLI_ARG_TIMEOUT           = "timeout";
   private static final String CLI_ARG_DEBUG             = "debug";
   private static final String CLI_ARG_HELP              = "help";

   /**
    * Assigned and started in the constructor, then used by submit for cluster metrics, the new
    * application and the submission, and by kill.
    */
   private YarnClient yarnClient = null;
   /**
    * Hadoop configuration loaded from the default resources on the classpath; it backs the
    * YarnClient, every FileSystem lookup, the RM principal used as token renewer and the YARN
    * application classpath.
    */
   private Configuration conf    = new Configuration();

   // Application master specific info to register / launch the AppMaster
   private String priority               = "0";
   /**
    * Numeric values are kept as decimal strings and parsed only in submit; parseJobJson sets all
    * of them back to these defaults before reading each job, and memory is in megabytes once
    * passed to Resource.setMemory.
    */
   private String jobName                = "SASGrid";
   private String appType                = "SASGrid";
   private String appAttempts            = "1";
   private String queue                  = "default";
   private String command                = null;
   private String memory                 = "10";
   private String cores                  = "1";

   // These vars are for having the application master jar taken from a resource listed in the job JSON.
   private String jarName                = null;
   /**
    * jarName is the local-resource key from the JSON entry, which becomes the file name in the
    * container's working directory; when jarUrlStr is empty, submit uploads this class's own jar
    * instead; jarSize and jarTime must then be numeric strings, because submit parses them with
    * Long.parseLong.
    */
   private String jarUrlStr              = null;
   private String jarSize                = null;
   private String jarTime                = null;

   // These vars are for having the log4j.properties taken from a resource listed in the job JSON.
   private String log4jName              = null;
   /**
    * Filled from a local-resources entry whose key ends in .properties; when these are set they
    * take precedence over the use_log4j fallback in submit, and size and time must be numeric
    * strings.
    */
   private String log4jUrlStr            = null;
   private String log4jSize              = null;
   private String log4jTime              = null;

   /**
    * Local path of a Kerberos ticket cache file, set through setKrb5ccPath; parseJobJson does not
    * reset it, so it applies to every later submit on this instance.
    */
   private String krb5ccPath             = null;

   /**
    * @param arg_list Command line arguments
    */
   public static void main(String[] arg_list) {

      // Any exception below, including the IllegalArgumentException thrown for bad arguments, is
      // caught at the end of main, printed and not rethrown.
      try {
         Options commandOptions = new Options();
         commandOptions.addOption(          CLI_ARG_SITE_CONFIG, true, "Directory of hadoop ecosystem property files");
         commandOptions.addOption(          CLI_ARG_JOB_JSON,    true, "Encoded text of the JSON request that would be sent to the REST API (required)");
         commandOptions.addOption(          CLI_ARG_USE_LOG4J_FILE, true, "Flag indicating that the App Master should use the /tmp/SASGrid/log4j.properties file");
         commandOptions.addOption(          CLI_ARG_TIMEOUT,     true, "Connection timeout");
         commandOptions.addOption( CLI_ARG_HELP,false,"Print usage");
         commandOptions.addOption( CLI_ARG_DEBUG,false,"Spit out additional debug info");

         // check for arguments
         CommandLine cliParser = new GnuParser().parse( commandOptions, arg_list );

         // Was no command line arguments specified?
         if ( arg_list.length==0 ) {
            // With no arguments at all, the usage text is printed before the exception, so the
            // caller sees both.
            new HelpFormatter().printHelp( "SAS YARN Job Launcher", commandOptions );
            throw new IllegalArgumentException("No args specified for SAS YARN Job Launcher to initialize");
         }

         // Was the help requested?
         if ( cliParser.hasOption( CLI_ARG_HELP ) ) {
            // Help returns before a launcher is constructed, so no YarnClient is created or
            // started.
            new HelpFormatter().printHelp( "SAS YARN Job Launcher", commandOptions );
            return;
         }

         // make sure the job_json JSON text was specified
         if ( !cliParser.hasOption( CLI_ARG_JOB_JSON ) ) {
            new HelpFormatter().printHelp( "SAS YARN Job Launcher", commandOptions );
            throw new IllegalArgumentException("No job definition JSON text was specified");
         }
         // Constructing the launcher already creates and starts the YarnClient, before any job
         // JSON is read.
         JobLauncher launcher = new JobLauncher();
         // use_log4j defaults to "0" (false); for example "-use_log4j 1" gives true, while a
         // non-integer such as "true" makes parseInt throw NumberFormatException, which ends up in
         // the catch below.
         launcher.submit( cliParser.getOptionValue(CLI_ARG_JOB_JSON),
                          Integer.parseInt( cliParser.getOptionValue(CLI_ARG_USE_LOG4J_FILE,"0"))!=0 );

      }
      catch ( Exception exp ) {
         // Reports errors on stdout like every other message in this class, then prints the stack
         // trace.
         System.out.println("[ERROR] Unhandled exception: ");
         exp.printStackTrace();
      }
   }

   /**
    * This method will parse the JSON Job definition.
    * @param jobJson The JSON text containing the job definition.
    * @throws InvalidParameterException
    * @throws IOException
    */
   private void parseJobJson( String jobJson)
      throws InvalidParameterException, IOException
   {
      // Filled by Jetty's JSON.parse, which turns JSON objects into Maps, arrays into Object[] and
      // integers into Long; the casts below rely on these types.
      Map<String, Object> map;

      // was a job definition given?
      if (jobJson==null || jobJson.isEmpty()) {
         // A null or empty argument is rejected before the field reset, so the values from the
         // previous job stay as they were.
         System.out.println("[ERROR] JobLauncher.parseJobJson: missing job definition in JSON.");
         throw new InvalidParameterException ("missing job definition JSON");
      }

      // a session's launcher runs many jobs: each job's values are its own, and what its JSON leaves out takes the default
      priority               = "0";
      jobName                = "SASGrid";
      appType                = "SASGrid";
      appAttempts            = "1";
      queue                  = "default";
      command                = null;
      memory                 = "10";
      cores                  = "1";
      // Chained assignment sets all four fields to null, so a job without a jar entry makes submit
      // upload its own jar.
      jarName   = jarUrlStr   = jarSize   = jarTime   = null;
      log4jName = log4jUrlStr = log4jSize = log4jTime = null;

      // first we will decode the string
      String jsonStr = decodeString( jobJson );
      // now we parse the decoded string
      try {
         // A value of the wrong JSON type, for example "priority":"5" as a string or a fractional
         // number read as Double, fails a cast below and becomes InvalidParameterException through
         // the catch at the end.
         map = (Map<String, Object>) JSON.parse(jsonStr);
         // Each key is optional and overwrites its default only when present; the key names follow
         // the REST API job request format.
         if (map.get("application-name") != null) {
            jobName = (String)map.get("application-name");
         }
         if (map.get("application-type") != null) {
            appType = (String)map.get("application-type");
         }
         if (map.get("queue") != null) {
            queue = (String)map.get("queue");
         }
         if (map.get("priority") != null) {
            // Priority must be a JSON integer; it is stored as text and turned into a YARN
            // Priority record in submit.
            priority = ((Long)map.get("priority")).toString();
         }
         if (map.get("max-app-attempts") != null) {
            appAttempts = ((Long)map.get("max-app-attempts")).toString();
         }
         // resource.memory and resource.cores give the AM container size; submit later clamps
         // memory to the cluster maximum and raises it to at least 10.
         if (map.get("resource") != null) {
            Map<String, Object> resource = (Map<String, Object>) map.get("resource");
            if (resource.get("memory") != null) {
               memory = ((Long)resource.get("memory")).toString();
            }
            if (resource.get("cores") != null) {
               cores = ((Long)resource.get("cores")).toString();
            }
         }

         // Expected shape is am-container-spec.local-resources.entry as an array of {key,
         // value:{resource,size,timestamp}}, plus am-container-spec.commands.command.
         if (map.get("am-container-spec") != null) {
            Map<String, Object> container = (Map<String, Object>) map.get("am-container-spec");
            if (container.get("local-resources") != null) {
               Map<String, Object> contRes = (Map<String, Object>) container.get("local-resources");
               if (contRes.get("entry") != null) {
                  // entry must be a JSON array; a single object in its place fails this cast and
                  // is reported as an invalid job file.
                  Object[] entryArray = (Object[]) contRes.get("entry");
                  for (int i = 0; i < entryArray.length; i++) {
                     Map<String, Object> entry = (Map<String, Object>) entryArray[i];
                     if (entry!=null && entry.get("key")!=null) {
                        String key = (String)entry.get("key");
                        // Entries are classified only by the key suffix; with several .jar entries
                        // the last one's name wins, and any field it lacks keeps the value from an
                        // earlier entry.
                        if (key.endsWith(".jar")) {
                           Map<String, Object> jarObj = (Map<String, Object>) entry.get("value");
                           if (jarObj!=null) {
                              jarName = key;
                              if (jarObj.get("resource")!=null) {
                                 jarUrlStr = (String)jarObj.get("resource");
                              }
                              if (jarObj.get("size")!=null) {
                                 jarSize = ((Long)jarObj.get("size")).toString();
                              }
                              if (jarObj.get("timestamp")!=null) {
                                 jarTime = ((Long)jarObj.get("timestamp")).toString();
                              }
                           }
                        }
                        else if (key.endsWith(".properties")) {
                           // Same handling as the jar branch, but for the log4j properties
                           // resource; entries with other suffixes are ignored.
                           Map<String, Object> log4jObj = (Map<String, Object>) entry.get("value");
                           if (log4jObj!=null) {
                              log4jName = key;
                              if (log4jObj.get("resource")!=null) {
                                 log4jUrlStr = (String)log4jObj.get("resource");
                              }
                              if (log4jObj.get("size")!=null) {
                                 log4jSize = ((Long)log4jObj.get("size")).toString();
                              }
                              if (log4jObj.get("timestamp")!=null) {
                                 log4jTime = ((Long)log4jObj.get("timestamp")).toString();
                              }
                           }
                        }
                     }
                  }
               }
            }
            // commands is read even when local-resources is absent; command is the only required
            // value, and submit checks for it.
            Map<String, Object> cmdObj = (Map<String, Object>) container.get("commands");
            if (cmdObj!=null) {
               if (cmdObj.get("command")!=null) {
                  command = (String)cmdObj.get("command");
               }
            }
         }
      }
      catch (ClassCastException exp) {
         // Only cast failures are turned into InvalidParameterException here; other runtime
         // exceptions from parsing pass through unchanged.
         throw new InvalidParameterException ("Invalid JSON Job file, exception="+exp.getMessage());
      }
      // Prints every resolved value, defaults included, so the effective job settings show in the
      // launcher output.
      System.out.println("[DEBUG] jobName:    "+jobName);
      System.out.println("[DEBUG] appType:    "+appType);
      System.out.println("[DEBUG] queue:      "+queue);
      System.out.println("[DEBUG] priority:   "+priority);
      System.out.println("[DEBUG] memory:     "+memory);
      System.out.println("[DEBUG] cores:      "+cores);
      System.out.println("[DEBUG] jarName:    "+jarName);
      System.out.println("[DEBUG] jarUrlStr:  "+jarUrlStr);
      System.out.println("[DEBUG] jarSize:    "+jarSize);
      System.out.println("[DEBUG] jarTime:    "+jarTime);
      System.out.println("[DEBUG] log4jName:  "+log4jName);
      System.out.println("[DEBUG] log4jUrlStr:"+log4jUrlStr);
      System.out.println("[DEBUG] log4jSize:  "+log4jSize);
      System.out.println("[DEBUG] log4jTime:  "+log4jTime);
      System.out.println("[DEBUG] command:    "+command);
   }

   /**
    * Constructor
    */
   public JobLauncher()  {
      // The Hadoop service lifecycle needs init and then start before any request; the client
      // stays started for the life of this object.
      yarnClient = YarnClient.createYarnClient();
      yarnClient.init(conf);
      yarnClient.start();
   }

   /**
    * Submits the job described by the encoded JSON to YARN
    * @return the id of the submitted application
    * @throws IOException
    * @throws YarnException
    * @throws Exception
    */
   public ApplicationId submit( String encodedJobJSON, boolean useLog4j )
      throws InvalidParameterException, IOException, YarnException, Exception
   {
      // Set only after submitApplication succeeds, so the value returned is the id of an
      // application that YARN has accepted.
      ApplicationId appId = null;
      System.out.println("[TRACE] JobLauncher.submit: Enter");
      // The Kerberos-related system properties and environment variables are logged, because the
      // security and token steps below depend on them.
      System.out.println("[DEBUG] JobLauncher.submit: java.security.auth.login.config="+System.getProperty("java.security.auth.login.config") );
      System.out.println("[DEBUG] JobLauncher.submit: java.security.krb5.conf        ="+System.getProperty("java.security.krb5.conf") );
      System.out.println("[DEBUG] JobLauncher.submit: KRB5CCNAME                     ="+System.getenv("KRB5CCNAME") );
      System.out.println("[DEBUG] JobLauncher.submit: KRB5_CONFIG                    ="+System.getenv("KRB5_CONFIG") );

      // Every failure in the block is logged by type in the catches at the end and rethrown
      // unchanged.
      try {
         // Fallback AM memory in megabytes, used only when memory is null or empty.
         int amMemory = 10;

         // access the default FileSystem
         FileSystem defaultFS = FileSystem.get(conf);

         // parse the JSON job definition
         parseJobJson(encodedJobJSON);
         // Fields are checked only after parseJobJson, so a missing command in the JSON rejects
         // the job before anything is requested from YARN.
         if (command==null || command.isEmpty()) {
            System.out.println("[ERROR] JobLauncher.submit: missing command.");
            throw new InvalidParameterException ("missing command value");
         }
         if (memory!=null && !memory.isEmpty()) {
            // A non-numeric memory string throws NumberFormatException, which the generic
            // Exception catch logs and rethrows.
            amMemory = Integer.parseInt(memory);
         }

         // Get a YarnClusterMetrics object from the ASM
         YarnClusterMetrics clusterMetrics = yarnClient.getYarnClusterMetrics();
         // The log label says init, but this runs inside submit; the call also confirms that the
         // ResourceManager can be reached before an application id is requested.
         System.out.println("[DEBUG] JobLauncher.init: Got Cluster metric info from ASM"
               + ", numNodeManagers=" + clusterMetrics.getNumNodeManagers());

         // Get a new application ID by using the client Application instance
         YarnClientApplication clientApp = yarnClient.createApplication();
         // The response carries the reserved application id and the cluster's maximum container
         // capability.
         GetNewApplicationResponse newApp = clientApp.getNewApplicationResponse();
         // The id exists before submission, so it can name the ticket cache copy below and is
         // returned once the submit succeeds.
         ApplicationId appID = newApp.getApplicationId();
         System.out.println("[DEBUG] JobLauncher.submit: ApplicationID is "+appID);

         // Check that we have enough memory resources for the App Master
         int maxMem = newApp.getMaximumResourceCapability().getMemory();
         // The maximum single-container memory in megabytes, used to clamp the requested AM
         // memory.
         System.out.println("[DEBUG] JobLauncher.submit: Max mem capabililty of resources in this cluster " + maxMem);

         // Cap AM memory at the cluster maximum and raise values below 10 to 10
         if (amMemory>maxMem) {
            System.out.println("[DEBUG] JobLauncher.submit: AM memory specified above max threshold of cluster. Using max value."
                               +", specified=" + amMemory
                               +", max=" + maxMem);
            // For example, a request of 20480 with maxMem 8192 becomes 8192, while a request of 4
            // falls through to the branch below and becomes 10.
            amMemory = maxMem;
         }
         else if (amMemory<10) {
            System.out.println("[DEBUG] JobLauncher.submit: AM memory too low ("+amMemory+"), setting to 10.");
            amMemory = 10;
         }

         // copy krb5cc file to the cluster
         if (krb5ccPath!=null && !krb5ccPath.isEmpty()) {
            // A failed copy is only logged, and submission goes on without the ticket cache on the
            // cluster.
            try {
               Path srcPath = new Path(krb5ccPath);
               // The destination name includes the application id, so each submission gets its own
               // copy, for example krb5cc_ followed by application_<clusterTimestamp>_<sequence>.
               Path destPath = new Path("/tmp/SASGrid/krb5cc_" + appID);
               System.out.println("[DEBUG] JobLauncher.submit: krb5cc src path=" + srcPath);
               System.out.println("[DEBUG] JobLauncher.submit: krb5cc dst path=" + destPath);
               // Mode r-------- : owner read only, with no access for group or others.
               FsPermission perms = new FsPermission(FsAction.READ, FsAction.NONE, FsAction.NONE);
               // the copy is created owner-only before the ticket cache is written to it
               IOUtils.copyBytes(FileSystem.getLocal(conf).open(srcPath), defaultFS.create(destPath, perms, true, 4096,
                     defaultFS.getDefaultReplication(destPath), defaultFS.getDefaultBlockSize(destPath), null), 4096, true);
               // The mode is set again after the copy, because create applies the configured umask
               // to the permission it is given, while setPermission sets it exactly.
               defaultFS.setPermission(destPath, perms);
            }
            catch (IOException exp) {
               // the copy failure is logged and the submission continues
               System.out.println("[ERROR] JobLauncher.submit: cannot copy krb5CC file to cluster. Reason=" + exp.getMessage());
            }
         }

         // Set up the container launch context for the application master
         ContainerLaunchContext amContainer = Records.newRecord(ContainerLaunchContext.class);

         // add the jar and the log4j
         Map<String, LocalResource> localResources = new HashMap<String, LocalResource>();
         // Both records are created up front, but each is added to localResources only in the
         // branch that fills it.
         LocalResource jarResource = Records.newRecord(LocalResource.class);
         LocalResource log4jResource = Records.newRecord(LocalResource.class);
         // The file system holding the AM jar; the token step and the log4j fallback below both
         // use it.
         FileSystem jarFS;
         // The JSON supplied the jar location, so it is used as given and nothing is uploaded.
         if( jarUrlStr!=null && !jarUrlStr.isEmpty() ) {
            // exists, so we will just use the URI
            URI jarUri = new URI(jarUrlStr);
            // Picks the file system from the URI scheme and authority, so the jar may live outside
            // the default file system.
            jarFS = FileSystem.get(jarUri, conf);

            System.out.println("[DEBUG] JobLauncher.submit: jar name is       " + jarName);
            System.out.println("[DEBUG] JobLauncher.submit: jar timestamp is  " + jarTime);
            System.out.println("[DEBUG] JobLauncher.submit: jar len is        " + jarSize);
            System.out.println("[DEBUG] JobLauncher.submit: jar URL is        " + ConverterUtils.getYarnUrlFromURI(jarUri));

            jarResource.setType(LocalResourceType.FILE);
            jarResource.setVisibility(LocalResourceVisibility.APPLICATION);
            // YARN checks at localization that the timestamp and size match the actual file, so
            // the values from the JSON must be exact.
            jarResource.setResource(ConverterUtils.getYarnUrlFromURI(jarUri));
            // If the JSON gave a resource URL without timestamp or size, parseLong receives null
            // and throws NumberFormatException.
            jarResource.setTimestamp(Long.parseLong(jarTime));
            jarResource.setSize(Long.parseLong(jarSize));

            localResources.put(jarName, jarResource );
         }
         else {
            // With no jar in the JSON, the jar that holds this class is uploaded to the default
            // file system and used as the AM jar.
            jarFS = defaultFS;

            // locate the jar this class was loaded from
            String appJarPathEncoded = JobLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The code-source path is URL-encoded, for example a space appears as %20, so it is
            // decoded before being used as a local file path.
            String appJarFilePath = URLDecoder.decode(appJarPathEncoded, "UTF-8");

            // shared app directory in the default file system
            Path appDir = new Path( jarFS.getUri().toString() + "/tmp", "SASGrid" );

            // Logs the file system URI, home directory and target directory so that placement
            // problems can be traced.
            System.out.println("[DEBUG] JobLauncher.submit: FileSystem URI is " + jarFS.getUri().toString());
            System.out.println("[DEBUG] JobLauncher.submit: home directory is " + jarFS.getHomeDirectory().toString());
            System.out.println("[DEBUG] JobLauncher.submit: using directory   " + appDir.toString());

            // The shared directory is created with rwxrwxrwx, so launchers run by different users
            // can all put their jars in it.
            if (!jarFS.exists(appDir)) {
               System.out.println("[DEBUG] JobLauncher.submit: creating directory   " + appDir.toString());
               jarFS.mkdirs( appDir, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
               // mkdirs is subject to the umask, so the full mode is applied again explicitly.
               jarFS.setPermission(appDir, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
            }

            // copies jar to hdfs if it's not already there. If it is, we will skip.
            // The jar is the user's own: named for the user, and run only if the user owns it.
            Path appJarSrc = new Path(appJarFilePath);
            // The local File supplies the modification time and length used in the destination
            // name.
            File jarFile = new File(appJarFilePath);
            String user = UserGroupInformation.getCurrentUser().getShortUserName();
            // The name is built as the prefix plus <user>.<mtime>.<length>.jar, so a rebuilt local
            // jar gets a new name and an unchanged one reuses the existing upload.
            Path appJarDst = new Path(appDir, "sas.grid.provider.yarn." + user + "." + jarFile.lastModified() + "." + jarFile.length() + ".jar");

            System.out.println("[DEBUG] JobLauncher.submit: app master jar source is      " + appJarSrc);
            System.out.println("[DEBUG] JobLauncher.submit: app master jar destination is " + appJarDst);

            if (!jarFS.exists(appJarDst)) {
               try {
                  // Arguments: keep the local source (delSrc false) and overwrite any partial
                  // destination (overwrite true).
                  jarFS.copyFromLocalFile(false, true, appJarSrc, appJarDst);
               }
               catch (IOException exp) {
                  System.out.println("[ERROR] JobLauncher.submit: cannot copy app master jar. Reason=" + exp.getMessage());
                  System.out.println("[ERROR] JobLauncher.submit: cannot copy app master jar. Cause =" + (exp.getCause() != null ? exp.getCause() : exp).getMessage());

                  // Parallel submissions may copy the same jar at the same time. If the file exists now,
                  // the failure can be ignored; otherwise rethrow the exception to abort.
                  if (!jarFS.exists(appJarDst)) {
                     // Rethrown only when the destination still does not exist; the outer
                     // IOException catch then logs it again and passes it on.
                     throw exp;
                  }
               }
            }

            // The status read here is the source for both the owner check and the timestamp and
            // size that YARN will verify.
            FileStatus appJarStatus = jarFS.getFileStatus(appJarDst);
            if (!appJarStatus.getOwner().equals(user)) {
               // Any user can write to the shared directory, so a file with this name could belong
               // to another user; the submission stops unless the current user owns it.
               throw new IOException("app master jar " + appJarDst + " is owned by " + appJarStatus.getOwner() + ", not " + user);
            }
            System.out.println("[DEBUG] JobLauncher.submit: jar timestamp is  " + appJarStatus.getModificationTime());
            System.out.println("[DEBUG] JobLauncher.submit: jar len is        " + appJarStatus.getLen());
            System.out.println("[DEBUG] JobLauncher.submit: jar URL is        " + ConverterUtils.getYarnUrlFromPath(appJarDst));

            jarResource.setType(LocalResourceType.FILE);
            jarResource.setVisibility(LocalResourceVisibility.APPLICATION);
            jarResource.setResource(ConverterUtils.getYarnUrlFromPath(appJarDst));
            // Timestamp and size come from the uploaded file itself, so they match what the
            // NodeManager checks during localization.
            jarResource.setTimestamp(appJarStatus.getModificationTime());
            jarResource.setSize(appJarStatus.getLen());

            // A jar uploaded here always appears as AppMaster.jar in the container, whatever name
            // it has in the shared directory.
            localResources.put("AppMaster.jar", jarResource );
         }

         // with security enabled, pass delegation tokens to the application master
         if( UserGroupInformation.isSecurityEnabled() )
         {
            // When this variable is set, the process already has a token file (for example when it
            // runs inside a YARN container), and those tokens are passed on instead of fetching
            // new ones.
            String credFileName = System.getenv("HADOOP_TOKEN_FILE_LOCATION");
            Credentials credentials = new Credentials();
            // The ResourceManager principal is named as token renewer so that YARN can renew the
            // tokens while the application runs; without it, submission cannot go ahead.
            String tokenRenewer = conf.get(YarnConfiguration.RM_PRINCIPAL);
            if (tokenRenewer == null || tokenRenewer.length() == 0) {
               throw new IOException("Can't get Master Kerberos principal for the RM to use as renewer");
            }

            if (credFileName!=null) {
               System.out.println("[DEBUG] JobLauncher.submit: credentials file is "+credFileName);
               // The token file path is qualified against the local file system, because it is a
               // local path and not a cluster path.
               Credentials binary = Credentials.readTokenStorageFile(FileSystem.getLocal(conf).makeQualified(new Path(credFileName)), conf);
               credentials.addAll(binary);
            }
            else {
               System.out.println("[DEBUG] JobLauncher.submit: no existing credentials file");

               // Returns only the tokens newly added to credentials; the result may be null, which
               // is why the loop is guarded.
               Token<?> tokens[] = jarFS.addDelegationTokens(tokenRenewer, credentials);
               if (tokens != null) {
                  for (Token<?> token : tokens) {
                     System.out.println("[DEBUG] JobLauncher.submit: Got delegation tokens for " +jarFS.getUri()+" = ["+token+"]");
                  }
               }

               // FileSystem.get caches instances by scheme and authority, so this reference
               // comparison shows whether the jar lives outside the default file system, which
               // then needs its own tokens.
               if (jarFS!=defaultFS) {
                  // Now get the credentials on the default filesystem
                  Token<?> defaultFileSystemTokens[] = FileSystem.get(conf).addDelegationTokens(tokenRenewer, credentials);

                  if (defaultFileSystemTokens!= null) {

                     for (Token<?> token : defaultFileSystemTokens) {
                        System.out.println("[DEBUG] JobLauncher.submit: Got delegation tokens default filesystem = ["+token+"]");
                     }
                  }
               }
            }

            // Credentials are serialized in Hadoop token-storage format, which is the format the
            // container launch context expects.
            DataOutputBuffer dob = new DataOutputBuffer();
            credentials.writeTokenStorageToStream(dob);

            // Only the first getLength bytes are wrapped, because the buffer's backing array can
            // be larger than the data written.
            ByteBuffer delegateTokens = ByteBuffer.wrap(dob.getData(), 0, dob.getLength());

            amContainer.setTokens(delegateTokens);
         }

         // now set the local resource for log4j.properties
         if ( log4jUrlStr!=null && !log4jUrlStr.isEmpty() ) {

            // the resource location comes from the job JSON
            URI log4jUri = new URI(log4jUrlStr);

            // Logs the log4j name, timestamp, size and URL taken from the JSON entry.
            System.out.println("[DEBUG] JobLauncher.submit: log4j name is       " + log4jName);
            System.out.println("[DEBUG] JobLauncher.submit: log4j timestamp is  " + log4jTime);
            System.out.println("[DEBUG] JobLauncher.submit: log4j len is        " + log4jSize);
            System.out.println("[DEBUG] JobLauncher.submit: log4j URL is        " + ConverterUtils.getYarnUrlFromURI(log4jUri));

            log4jResource.setType(LocalResourceType.FILE);
            log4jResource.setVisibility(LocalResourceVisibility.APPLICATION);
            log4jResource.setResource(ConverterUtils.getYarnUrlFromURI(log4jUri));
            // As with the jar, timestamp and size must match the file and be present, or parseLong
            // fails on null.
            log4jResource.setTimestamp(Long.parseLong(log4jTime));
            log4jResource.setSize(Long.parseLong(log4jSize));

            // The JSON key is the link name in the container, so the file is found only where that
            // name matches what the AM expects.
            localResources.put( log4jName, log4jResource );
         }
         else if (useLog4j) {
            // fall back to the default log4j.properties in /tmp/SASGrid
            Path log4jPath = new Path ("/tmp/SASGrid/log4j.properties");
            // The fallback is used only when the file exists on jarFS, which is the JSON jar's
            // file system when one was given and the default file system otherwise; if it is
            // missing, it is skipped silently.
            if (jarFS.exists(log4jPath)) {
               System.out.println("[DEBUG] JobLauncher.submit: adding log4j.properties to local resources" );

               FileStatus log4jFileStatus = jarFS.getFileStatus(log4jPath);

               log4jResource.setType(LocalResourceType.FILE);
               log4jResource.setVisibility(LocalResourceVisibility.APPLICATION);
               log4jResource.setResource(ConverterUtils.getYarnUrlFromPath(log4jPath));
               log4jResource.setTimestamp(log4jFileStatus.getModificationTime());
               log4jResource.setSize(log4jFileStatus.getLen());

               // Localized as log4j.properties in the working directory, matching the classpath
               // entry added when useLog4j is set.
               localResources.put("log4j.properties", log4jResource);
            }
         }

         // set the AM local resources
         amContainer.setLocalResources(localResources);

         // Environment for the application master.
         // Set up CLASSPATH_ENV.
         Map<String, String> env = new HashMap<String, String>();
         // ${CLASSPATH} is left for the container's shell to expand, so the NodeManager's own
         // classpath comes first.
         StringBuilder classPathEnv = new StringBuilder("${CLASSPATH}");
         classPathEnv.append(':');
         classPathEnv.append("./*");      // the jar is localized into the working directory
         // Uses yarn.application.classpath when it is set, else YARN's default list; each entry is
         // trimmed, because the configured value is often split across lines.
         for( String c : conf.getStrings (YarnConfiguration.YARN_APPLICATION_CLASSPATH,
                                          YarnConfiguration.DEFAULT_YARN_APPLICATION_CLASSPATH) ) {
            classPathEnv.append(':');
            classPathEnv.append(c.trim());
         }
         // Appended whenever the flag is set, whether or not a log4j resource was localized above.
         if (useLog4j) {
            classPathEnv.append(":./log4j.properties");
         }
         System.out.println("[DEBUG] JobLauncher.submit: Set the CLASSPATH environment variable for the application master to "+classPathEnv.toString());

         env.put("CLASSPATH", classPathEnv.toString());

         // The environment map is passed as given; CLASSPATH is its only entry.
         amContainer.setEnvironment(env);

         // Set the necessary command to execute the application master
         System.out.println("[DEBUG] JobLauncher.submit: App master command before env_var replacement " + command);

         // replace curly braces w/ bash versions
         command = command.replace("{{","${");
         command = command.replace("}}","}");

         // The field is rewritten in place; this is safe across jobs because parseJobJson resets
         // command before the next submit.
         System.out.println("[DEBUG] JobLauncher.submit: App master command after env_var replacement "+command);

         List<String> commands = new ArrayList<String>();
         // The whole command string is one list element; the container runs it through a shell, so
         // it may hold redirections and variables.
         commands.add(command);
         amContainer.setCommands(commands);

         System.out.println("[DEBUG] JobLauncher.submit: Setting up application submission context for ASM");
         // The context comes from the same client application, so it already holds the application
         // id reserved above.
         ApplicationSubmissionContext appContext = clientApp.getApplicationSubmissionContext();

         // Set the application name
         if (jobName!=null && !jobName.isEmpty()) {
            // When the name is empty, the context keeps whatever name YARN assigns by default.
            appContext.setApplicationName(jobName);
         }

         // Set up the container launch context for the application master
         appContext.setAMContainerSpec(amContainer);

         // Set the priority for the application master
         if (priority!=null && !priority.isEmpty()) {
            Priority pri = Records.newRecord(Priority.class);
            // A non-numeric priority throws NumberFormatException here, after resources and tokens
            // have already been prepared.
            pri.setPriority(Integer.parseInt(priority));
            appContext.setPriority(pri);
         }

         // Set the queue to which this application is to be submitted in the RM
         if (queue!=null && !queue.isEmpty()) {
            appContext.setQueue(queue);
         }

         // Set up resource type requirements
         Resource capability = Records.newRecord(Resource.class);
         // Uses amMemory after clamping, so it always lies between 10 and the cluster maximum, or
         // equals the maximum when that is below 10.
         capability.setMemory(amMemory);
         // cores is parsed here with no range check; YARN itself enforces any limits when the
         // application is submitted.
         capability.setVirtualCores(Integer.parseInt(cores));
         appContext.setResource(capability);

         // set the application type
         appContext.setApplicationType(appType);

         // set max attempts
         appContext.setMaxAppAttempts(Integer.parseInt(appAttempts));

         // Submit the application to the applications manager.
         System.out.println("[DEBUG] JobLauncher.submit: Submitting application to ASM");
         // Once this returns, the application is known to the ResourceManager; later failures of
         // the AM show up in YARN, not here.
         yarnClient.submitApplication(appContext);

         System.out.println("[DEBUG] ApplicationID:" + appID);

         // appId is assigned only on this success path; every failure leaves through a catch and
         // rethrows.
         appId = appID;
      }
      catch (InvalidContainerRequestException exp) {
         // This catch comes before the broader ones below, so this exception type gets its own log
         // label.
         System.out.println("[ERROR] JobLauncher.submit: InvalidContainerException: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      }
      catch (YarnException exp) {
         // Logged with its stack trace, then rethrown unchanged.
         System.out.println("[ERROR] JobLauncher.submit: YarnException: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      }
      catch (IOException exp) {
         // Covers file-system, copy, ownership and token failures from the steps above.
         System.out.println("[ERROR] JobLauncher.submit: IOException: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      }
      catch (Exception exp) {
         // Catches what remains, such as NumberFormatException, InvalidParameterException and
         // URISyntaxException, and rethrows it as is.
         System.out.println("[ERROR] JobLauncher.submit: Exception: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      }

      // Reached only after a successful submission, so the <null> text is never actually printed
      // here.
      System.out.println("[TRACE] JobLauncher.submit: Exit, jobID="+(appId==null?"<null>":appId.toString()));
      return appId;
   }

   /**
    * decodes a percent-encoded UTF-8 string to its original unencoded state
    * @param encodedString
    * @return the decoded string
    */
   private String decodeString( String encodedString )
   {
      // Collects the output; characters outside % sequences are copied as they are, and '+' is not
      // turned into a space.
      StringBuffer newArgStr = new StringBuffer();
      byte utf8Bytes[];
      // The index i is also moved forward inside the inner loop, so one pass of this loop can
      // consume a whole run of encoded bytes.
      for ( int i=0; i<encodedString.length(); i++ ) {
         char c = encodedString.charAt(i);

         // is this an encoded character?
         if ( c=='%') {

            // now I need to read the next 2 hex digits and then convert that to a byte
            utf8Bytes = new byte [encodedString.length()];
            int pos = 0;
            StringBuffer byteValStr;
            boolean more;
            do {
               byteValStr = new StringBuffer();
               i++;
               // Each % must be followed by two hex digits; they are read as characters and parsed
               // together.
               byteValStr.append(encodedString.charAt(i));
               i++;
               byteValStr.append(encodedString.charAt(i));
               // Radix-16 parse and then a narrowing cast, for example "E9" gives 233, stored as
               // byte -23.
               utf8Bytes[pos++] = (byte) Integer.parseInt(byteValStr.toString(), 16 );
               // continue while the next character starts another encoded byte
               more = i+1<encodedString.length() && encodedString.charAt(i+1)=='%';
               // Skips the next '%' so that the following two characters are read as the next byte
               // of the same run.
               if (more) i++;
            }
            while (more);

            // now process the array of UTF8 byte values
            try {
               // Copies only the pos bytes filled, so the unused tail of the oversized buffer is
               // not decoded.
               byte byteStr[] = new byte [pos];
               for (int j=0; j<pos; j++) byteStr[j] = utf8Bytes[j];
               // The whole run is decoded at once, so multi-byte UTF-8 sequences such as %C3%A9
               // become a single character, é.
               String newStr = new String(byteStr, "UTF8");
               newArgStr.append(newStr);
            }
            catch (UnsupportedEncodingException exp) {
               // On this failure the run is dropped from the output and decoding goes on with the
               // next character.
               System.out.println("[TRACE] JobLauncher.decodeString: Cannot convert character in arg string");
            }
         }
         else newArgStr.append(c);
      }

      // Logs the whole decoded job JSON at trace level.
      System.out.println("[TRACE] JobLauncher.decodeString: Decoded string >"+newArgStr.toString()+"<");
      return newArgStr.toString();
   }

   /**
    * Kills a running job
    * @param jobID
    * @throws YarnException
    * @throws IOException
    */
   public void kill( ApplicationId jobID ) throws YarnException, IOException
   {
      // Uses the same started YarnClient as submit, so an id returned by submit can be passed
      // straight here.
      System.out.println("[TRACE] JobLauncher.kill: Enter");

      try {
         // jobID must not be null, because toString is called on it before any request is made.
         System.out.println("[DEBUG] JobLauncher.kill: killing appID " + jobID.toString());
         // Asks the ResourceManager to kill the application; failures are logged by type below and
         // rethrown.
         yarnClient.killApplication( jobID );
      } catch (YarnException exp) {
         System.out.println("[ERROR] JobLauncher.kill: YarnException: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      } catch (IOException exp) {
         System.out.println("[ERROR] JobLauncher.kill: IOException: " + exp.getMessage());
         exp.printStackTrace();
         throw exp;
      }

      System.out.println("[TRACE] JobLauncher.kill: Exit");
   }

   public void setKrb5ccPath( String krb5ccPath )
   {
      // Logs the path being stored on entry.
      System.out.println("[TRACE] JobLauncher.setKrb5ccPath: Enter, path="+krb5ccPath);

      // Only stored here; it is used by the next submit calls, which copy the file into the
      // default file system named with each application id.
      this.krb5ccPath = krb5ccPath;

      System.out.println("[TRACE] JobLauncher.setKrb5ccPath: Exit");
   }
}
