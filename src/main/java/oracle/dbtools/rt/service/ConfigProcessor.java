/*
 * Annotation processor that gathers the qualified names of types annotated with @Service. It
 * merges them with any names already in the services file and writes them, sorted and without
 * duplicates, one per line when processing ends.
 */
package oracle.dbtools.rt.service;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.NoSuchFileException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

import oracle.dbtools.apex.utilities.Closeables;
import oracle.dbtools.rt.service.model.Service;

@SupportedSourceVersion(SourceVersion.RELEASE_6)
@SupportedAnnotationTypes(
    {"oracle.dbtools.rt.service.model.Service"})
public class ConfigProcessor extends AbstractProcessor
{
  @Override
  public boolean process(Set<? extends TypeElement> annotations,
      RoundEnvironment roundEnv)
  {
    // Names are gathered in every normal round and written only in the final round.
    if (roundEnv.processingOver())
    {
      generateServices(processingEnv.getFiler());
    }
    else
    {
      // This reloads the existing file on each round. The sorted set absorbs the repeated names.
      loadExisting(processingEnv.getFiler());
      for (Element element : roundEnv
          .getElementsAnnotatedWith(Service.class))
      {
        // The cast assumes @Service sits only on types; any other element would throw
        // ClassCastException.
        TypeElement type = TypeElement.class.cast(element);
        services.add(type.getQualifiedName().toString());
      }
    }
    
    return true;
  }

  private void generateServices(Filer filer)
  {
    // When no service was found, no file is created.
    if (services.isEmpty())
      return;
    
    Writer writer = null;
    FileObject file = null;
    try
    {
      file = filer.createResource(StandardLocation.CLASS_OUTPUT, "", SERVICE_PATH);
      writer = file.openWriter();
      for (String service : services)
      {
        writer.write(service);
        // Each name ends with "\n", so readLine in loadExisting reads the names back one by one.
        writer.write("\n");
      }
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);

    }
    finally
    {
      Closeables.close(writer);
    }
  }

  private void loadExisting(Filer filer)
  {
    FileObject file = null;
    BufferedReader reader = null;
    try
    {
      file = filer.getResource(StandardLocation.CLASS_OUTPUT, "", SERVICE_PATH);
      reader = new BufferedReader(new InputStreamReader(file.openInputStream(), "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null)
      {
        services.add(line);
      }
    }
    catch (FileNotFoundException | NoSuchFileException e)
    {
      // no services file written yet
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
    finally
    {
      Closeables.close(reader);
    }
  }
  
  private final SortedSet<String> services = new TreeSet<String>();
  public static final String SERVICE_PATH = "META-INF/oracle.dbtools.rt.services";
}
