/*
 * Keeps one ordered, process-wide list of hook processors and passes each request's
 * pre-processing, post-processing and file-upload calls through it. New processors go to the head
 * of the list, so later registrations run before earlier ones and before the built-in ones. Each
 * run method walks the list, calls only processors of the matching interface, and calls none after
 * one returns HANDLED. An upload that no processor handles goes to a lazily created
 * ApexFileLoader.
 */
package oracle.dbtools.apex.hooks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IProcessor.STATUS;
import oracle.dbtools.apex.hooks.fileUpload.ApexFileLoader;
import oracle.dbtools.apex.hooks.fileUpload.ExcelToCollectionLoader;
import oracle.dbtools.apex.hooks.postProcess.CachedItems;
import oracle.dbtools.apex.hooks.postProcess.ProcedurePostProcessor;
import oracle.dbtools.apex.hooks.preProcessor.ProcedurePreProcessor;

import org.apache.commons.fileupload.FileItemStream;

public class ProcessorRegistry {

   /**
    * Shared by all requests. The static block fills it once, with the core processors ahead of the
    * Excel loader.
    */
   private static ArrayList<IProcessor> _processors = new ArrayList<IProcessor>();
   static {
      //core
      _processors.add(new ProcedurePreProcessor());
      _processors.add(new ProcedurePostProcessor());
      _processors.add(new CachedItems());
  
      //extensions 
      _processors.add(new ExcelToCollectionLoader());
   }

   /**
    * Each name is loaded through this class's loader and its no-argument constructor, then
    * inserted at the head in turn, so names {A, B} give B, A, then the earlier entries. A name
    * that fails with one of the three caught exceptions is reported and skipped, and the rest
    * still load.
    */
   public synchronized static void register(final String[] clsNames){
      for(String name : clsNames){
         Exception ex = null;
         try {
            Class<?> cls = ProcessorRegistry.class.getClassLoader().loadClass(name);
            IProcessor processor = (IProcessor)cls.newInstance();
            _processors.add(0,processor);//stack so insert at head , so new ones get run first
         } catch (ClassNotFoundException e) {
            ex = e;
         } catch (InstantiationException e) {
            ex = e;
         } catch (IllegalAccessException e) {
            ex = e;
         }finally{
            if(ex != null){
               System.err.println("Could not load extention:"+name+"\nError:\t"+ex.getLocalizedMessage());
            }
         }
      }
   }

   public synchronized static void register(final IProcessor processor){
      _processors.add(0,processor);//stack so insert at head, so new ones get run first
   }

   public static STATUS postProcess(final ModApexContext ctx,final OWAResults results){
      // DECLINED stands when no post-processor exists. A MODIFIED or DECLINED result lets the next
      // one run, so the result is that of the last one called.
      STATUS ret = STATUS.DECLINED;		
      for(IProcessor processor : _processors){
         if(processor instanceof IPostProcessor && 
               ret != STATUS.HANDLED){
            ret = ((IPostProcessor)processor).postProcess(ctx,results);
         }
      }
      return ret;
   }

   public static STATUS preProcess(final ModApexContext ctx){
      STATUS ret = STATUS.DECLINED;   
      for(IProcessor processor : _processors){
         if(processor instanceof IPreProcessor && 
               ret != STATUS.HANDLED){
            ret = ((IPreProcessor)processor).preProcess(ctx);
         }
      }
      return ret;
   }

   private static ApexFileLoader apexFileLoader;
   public static STATUS fileUploadPreProcess(final ModApexContext ctx,final String paramName,final String id,final FileItemStream file){
      STATUS ret = STATUS.DECLINED;   
      for(IProcessor processor : _processors){
         if(processor instanceof IFileUploadProcessor && 
               ret != STATUS.HANDLED){
            try {
               // An IOException here is dropped and leaves ret as it was.
               ret = ((IFileUploadProcessor)processor).processFile(ctx,paramName,id,file);
            } catch (IOException e) {
            }
         }
      }
      // The fallback loader's status is not returned, so a file only it stored still yields
      // DECLINED.
      if(ret != STATUS.HANDLED){
         if(apexFileLoader == null){
            apexFileLoader = new ApexFileLoader();
         }
         try {
            apexFileLoader.processFile(ctx,paramName,id,file);
         } catch (IOException e) {
            Logger.getLogger(ProcessorRegistry.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
         }
      }
      return ret;
   }

}
