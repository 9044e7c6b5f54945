/*
 * Compiles every source of the given packages, subpackages included, from the source folders into
 * a temporary directory next to the destination. ConfigProcessor runs as the annotation processor.
 * On success, only the generated services file is copied into the destination and the temporary
 * directory is removed.
 */
package oracle.dbtools.rt.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.Processor;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.apex.utilities.StreamCopy;

class Compiler
{
  void compile(String... packages) throws IOException
  {
    // This clears output left from an earlier run. The directory the constructor created is
    // deleted here and created again just below.
    clean(outputPath);
    
    DiagnosticCollector<JavaFileObject> diags = new DiagnosticCollector<JavaFileObject>();

    JavaCompiler compiler = compiler(packages);
    // getSystemJavaCompiler returns null when the JVM ships no compiler.
    if (compiler == null)
      throw new UnsupportedOperationException("Could not find a compiler for this JVM, check this JVM is using a JDK and NOT a JRE to run");
    
    StandardJavaFileManager fileManager = compiler.getStandardFileManager(diags, null, null);

    outputPath.delete();
    outputPath.mkdirs();
    fileManager.setLocation(StandardLocation.CLASS_OUTPUT, outputPaths);
    fileManager.setLocation(StandardLocation.SOURCE_PATH, srcFolders);
    ArrayList<JavaFileObject> srcFiles = new ArrayList<JavaFileObject>();
    for (String pkg : packages)
    {
      // The recursive flag set to true pulls in sources of subpackages as well.
      for (JavaFileObject f : fileManager.list(StandardLocation.SOURCE_PATH, pkg,
          SOURCE_KIND, true))
      {
        srcFiles.add(f);
      }
    }
    StringWriter compilerOutput = new StringWriter();
    
    JavaCompiler.CompilationTask task = compiler.getTask(compilerOutput, fileManager,
        diags,
        COMPILER_OPTIONS, null, srcFiles);
    // Setting the processors explicitly replaces discovery, so only ConfigProcessor runs.
    task.setProcessors(processors);
    
    compilerOutput.flush();
    
    // On failure nothing is copied and the temporary output is left in place.
    if (task.call())
    {
      copy(dstFolder, outputPath);
      clean(outputPath);
    }
  }

  Compiler(String src, String dst)
  {
    // Folders are comma separated and surrounding spaces are dropped, so "src/a , src/b" gives
    // "src/a" and "src/b".
    String[] srcFolders = src.split("\\s*,\\s*");
    for (String s : srcFolders)
    {
      this.srcFolders.add(new File(s));
    }
    dstFolder = new File(dst);
    processors.add(new ConfigProcessor());
    
    // The temporary directory sits beside the destination, so a destination of "build/classes"
    // uses "build/tmp-compile".
    outputPath = new File(dstFolder.getParentFile(), "tmp-compile");
    outputPath.mkdirs();
    outputPaths.add(outputPath);
  }

  private void copy(File dst, File src) throws IOException
  {
    FileInputStream in = null;
    FileOutputStream out = null;
    try
    {
      // Only the services file is copied. If the compile produced none, nothing is written.
      File d = new File(dst, ConfigProcessor.SERVICE_PATH);
      File s = new File(src, ConfigProcessor.SERVICE_PATH);
      
      if (s.exists())
      {
        d.getParentFile().mkdirs();
        in = new FileInputStream(s);
        out = new FileOutputStream(d);
        StreamCopy.drain(in, out);
      }
    }
    finally
    {
      Closeables.close(in, out);
    }
  }

  /**
   * Deletes depth first and stops at the first entry it cannot delete. A path that does not exist
   * returns false because delete fails.
   */
  private static boolean clean(File path)
  {
    boolean success = true;
    if (path.isDirectory())
    {
      for (File f : path.listFiles())
      {
        success = clean(f);
        if (!success)
        {
          break;
        }
      }
    }
    if (success)
    {
      success = path.delete();
    }

    return success;
  }

  private static JavaCompiler compiler(String... packages)
  {
    return ToolProvider.getSystemJavaCompiler();
  }

  private final List<File> outputPaths = new ArrayList<File>();
  private final List<Processor> processors = new ArrayList<Processor>();

  private final List<File> srcFolders = new ArrayList<File>();
  private final File outputPath;
  private final File dstFolder;
  
  /**
   * -g keeps debug information in the class files.
   */
  private static final Iterable<String> COMPILER_OPTIONS = Arrays.asList(
      "-g");
  private static final Set<JavaFileObject.Kind> SOURCE_KIND = 
      Collections.singleton(JavaFileObject.Kind.SOURCE);

}
