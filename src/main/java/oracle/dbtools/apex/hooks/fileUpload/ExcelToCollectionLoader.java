/*
 * Reads an uploaded Excel workbook and copies each sheet's rows into APEX collections as text. The
 * registry's shared instance only picks the uploads to handle. It gives each one to a new
 * instance, because collection names and formatters are kept in fields. Per upload,
 * createCollection resolves the upload item's name through the APEX engine and creates or empties
 * the collection, which sets the name that addRow then uses. After that, every row of every sheet
 * becomes one member, and the connection is committed after the last sheet.
 */
package oracle.dbtools.apex.hooks.fileUpload;

import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.config.ApexConfig;
import oracle.dbtools.apex.hooks.IFileUploadProcessor;
import oracle.dbtools.apex.hooks.IProcessor;
import oracle.dbtools.apex.utilities.Closeables;

import org.apache.commons.fileupload.FileItemStream;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

/** Catches file uploads for excel and loads sheets into collectionNames with form
 * <Item Name>:SHEET NAME
 *
 */
public class ExcelToCollectionLoader implements IFileUploadProcessor {

	/**
	 * Set for each upload on an instance of its own: the registry's one instance, shared by all
	 * requests, only picks the files.
	 */
	private ModApexContext _ctx;
	private DataFormatter _formatter; 
	private SimpleDateFormat _dateFormatter;
	private String _name;
	private final static String NULL= new String();
	private boolean _oneCollection;
	private boolean _collectionUseSheetName;
	private String _itemName;

	@Override
	public STATUS processFile(ModApexContext ctx, String paramName, String id, FileItemStream file) throws IOException {
		// All three conditions must hold: an .xls or .xlsx name, request "xls2collection" in any
		// case, and the apex.excel2collection setting true. Otherwise the next processor gets the
		// file.
		if((file.getName().endsWith(".xls") || 
				file.getName().endsWith(".xlsx")) && 
				(ctx.getParameter("p_request") != null && 
				ctx.getParameter("p_request").equalsIgnoreCase("xls2collection")) && 
				Boolean.parseBoolean(ApexConfig.apexConfig().get("apex.excel2collection","false"))){

			ExcelToCollectionLoader loader = new ExcelToCollectionLoader();
			loader._ctx = ctx;
			loader.process(file.openStream(),paramName,id);
			return STATUS.HANDLED;
		}
		return STATUS.DECLINED;
	}

	public void process(InputStream in,String name,String id){
	    ApexConfig config = ApexConfig.apexConfig();
	    // This name only labels the error output. The collection actually created is named in
	    // createCollection from the upload item's name.
	    String collectionName = config.get("apex.excel2collection.name",null);		 
	    _oneCollection = Boolean.parseBoolean(config.get("apex.excel2collection.onecollection","true"));
	    _collectionUseSheetName = Boolean.parseBoolean(config.get("apex.excel2collection.useSheetName","true"));
		
		try{
			if(collectionName ==null){
				collectionName = name;
			}
		    // Errors from here on are logged and answered with an error page. processFile still returns
		    // HANDLED: the file's stream has been read.
		    HSSFWorkbook workbook = new HSSFWorkbook(in);
		    //create collection
			if(_oneCollection){
				// In one-collection mode the collection is created once, before any sheet, and
				// each member's first column holds its sheet name or "WORKSHEET:<index>". In the
				// other mode each sheet gets its own collection, created just before that sheet is
				// read.
				createCollection(id,null);
			}
		    for(int i=0;i < workbook.getNumberOfSheets();i++){
		    	if(!_oneCollection){
					if(_collectionUseSheetName){
						createCollection(id,workbook.getSheetName(i));
						processSheet(id,workbook.getSheetName(i),workbook.getSheetAt(i));
					}else{
						createCollection(id,"WORKSHEET:"+i);
						processSheet(id,"WORKSHEET:"+i,workbook.getSheetAt(i));
					}
				}else{
					if(_collectionUseSheetName){
						processSheet(id,workbook.getSheetName(i),workbook.getSheetAt(i));
					}else{
						processSheet(id,"WORKSHEET:"+i,workbook.getSheetAt(i));
					}
				}
		    }
		    // One commit covers the members of all sheets.
		    _ctx.getConnection().commit();

		}catch(IOException | UnsupportedFileFormatException e){
			// UnsupportedFileFormatException: a workbook of another format, such as an .xlsx, which
			// this old-format (HSSF) parser does not read.
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);	
			System.err.println("Error with:"+collectionName);
			_ctx.handleError(e);
		}catch(SQLException e){
			Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);	
			System.err.println("Error with:"+collectionName);
			_ctx.handleError(e);
		} 
	}


	private void processSheet(String id,String sheetName,HSSFSheet sheet) throws SQLException,IOException{
		// Rows run from 0 to the last row index inclusive. A missing row gives an empty list and
		// so a member with only the sheet name.
		for(int i=0;i<=sheet.getLastRowNum();i++){
			System.out.print("Row:"+i+":");
			ArrayList<String> rowData = processRow(sheet.getRow(i));
			addRow(sheetName , rowData,i);		
		}
	}

	private ArrayList<String> processRow(HSSFRow row) throws SQLException{
		ArrayList<String>  ret = new ArrayList<String>();
		if(row == null) return ret;
		System.out.print("\t");
		// getLastCellNum is one past the last cell index, so every position up to it is read. A
		// missing cell adds the shared empty NULL string, which keeps later cells in their
		// columns, e.g. cells in A and C give ["a", "", "c"].
		for(int i=0; i < row.getLastCellNum();i++){
			System.out.print(i+",");
			HSSFCell cell = row.getCell(i);
			if(cell != null){
				ret.add(getCellContents(cell));
			}else{
				 ret.add(NULL);
			}
		} 
		System.out.println("");
		return ret;
	}

	private String getCellContents(HSSFCell cell){
		String contents = "";
		if(cell == null){
			return  null;
		}
		if(_formatter == null){
			_formatter = new DataFormatter();
		}
		// Date-formatted numeric cells are written as day/month/year text. Other cells use the
		// display text of their format, a formula cell that of its value.
		if(cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC && DateUtil.isCellDateFormatted(cell)){
			if(_dateFormatter == null){
				_dateFormatter =  new SimpleDateFormat("dd/MM/yyyy");
			}
			contents = _dateFormatter.format(cell.getDateCellValue());
		}else{
			contents = _formatter.formatCellValue( cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
		}
		return contents;
	}


	public void createCollection(String id,String sheetName) throws SQLException,IOException{
		CallableStatement call = null;
	    CallableStatement createCall = null;
	    try {
         // Runs the page through wwv_flow.show to set up the APEX context for this application,
         // page and session, then resolves the upload item id to its item name. A failure is
         // raised as error -20894, naming the escaped application, session and page.
         final String initApex="begin\n"+ 
                 "       wwv_flow.show (\n"+
                 "          p_flow_id      => ?  ,\n"+  
                 "          p_flow_step_id => ?  ,\n"+  
                 "          p_instance     => ?  ,\n"+  
                 "          p_request      => 'FSP_SHOW_POPUPLOV'\n"+  
                 "       );\n"+
                 "       ? := wwv_flow.find_item_name(?);\n"+
                 "    exception when others then \n"+ 
                 "       raise_application_error (-20894,'Validation of app: \"'||\n"+
                 "            sys.htf.escape_sc(?)||'\", session: \"'||\n"+ 
                 "            sys.htf.escape_sc(?)||'\", page: \"'||\n"+  
                 "            sys.htf.escape_sc(?)||'\" failed with error: '||\n"+
                 "            sqlerrm); \n"+ 
                 "    end;";
	        
	        call = _ctx.getConnection().prepareCall(initApex);
	        call.setString(1,_ctx.getParameter("p_flow_id"));
	        call.setString(2,_ctx.getParameter("p_flow_step_id"));
	        call.setString(3,_ctx.getParameter("p_instance"));
	        call.registerOutParameter(4,Types.VARCHAR);
	        call.setString(5,id);
	        call.setString(6,_ctx.getParameter("p_flow_id"));
	        call.setString(7,_ctx.getParameter("p_flow_step_id"));
	        call.setString(8,_ctx.getParameter("p_instance"));
	        call.execute();
	        _itemName = call.getString(4);
	        // _name is what addRow binds: the item name alone for one collection, or
	        // "<item>:<sheet>" per sheet, e.g. "P1_FILE:Sheet1".
	        if(_oneCollection){
	        	_name = _itemName;
	        }else{
		        _name = _itemName+":"+sheetName;
	        }
	        String sql = "begin " +
	        		" APEX_COLLECTION.CREATE_OR_TRUNCATE_COLLECTION(p_collection_name => ?);" + 
	        		"end;";
	        createCall = _ctx.getConnection().prepareCall(sql);
	        createCall.setString(1,_name);
            // An existing collection with this name is emptied, so a new upload replaces the
            // earlier rows.
            createCall.execute();
		}finally{
			Closeables.close(call,createCall);
		}
		
	}

	public void addRow(String name,ArrayList<String> data,int rowNum) throws SQLException,IOException{

 		String sql = new String("begin " +
 								"  APEX_COLLECTION.ADD_MEMBER(" + 
 								"    p_collection_name => ?," + 
 								"    p_c001            => ?,");
 		// One placeholder per cell, e.g. 3 cells add p_c002 to p_c004. The call's character columns
 		// end at p_c050, so cells after the 49th are left out.
 		int cells = Math.min(data.size(), 49);
 		for (int i=2; i<cells+2; i++) {
			if(i<10){
				sql += "    p_c00" + i + "            => ?,";
			}else if(i<101){
				sql += "    p_c0" + i + "            => ?,";
			}

 		}
 		// Drops the last trailing comma. With no cells this is the comma after p_c001.
 		sql = sql.substring(0,sql.length()-1);
 		sql +="); end;";
 		CallableStatement call = null;
 		try {
 			call = _ctx.getConnection().prepareCall(sql);
 			// Binds 1 and 2 are the collection and the sheet name. Cells go to binds 3 onward,
 			// e.g. 3 cells fill binds 3 to 5 from data[0] to data[2].
 			call.setString(1, _name);// collection name
 			call.setString(2, name);//name of row
 			for (int i = 3; i < cells+3; i++) {
 				call.setString(i, data.get(i-3));
 			}
 			call.execute();
 		}finally{
 			Closeables.close(call);
 		}

	}

}
