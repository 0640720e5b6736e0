/*
 * Grants or renews a slot for one machine, session and file, using one connection from
 * ConnectionUtil. getSlot creates the slot with the configured MAXDOWNLOADSLOT limit when none
 * exists and otherwise updates the existing one. It returns the result of that create or update,
 * and it closes the connection on every path.
 */
package net.obmevia.api.filerelay;

import com.zallenor.utils.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;

import net.obmevia.api.FileRelayAPIConfig;
import net.obmevia.dao.omnistore.ConnectionUtil;
import net.obmevia.dao.omnistore.FileRelayConfigDAO;
import net.obmevia.dao.omnistore.SlotManagerDAO;
import net.obmevia.dao.omnistore.modal.SlotManagerInfo;

import org.apache.log4j.Logger;

public class SlotManagerAPI extends SlotManagerDAO implements FileRelayAPIConfig {
	private static Logger logger = Logger.getLogger(FileRelayConfigDAO.class);
	
	public static boolean getSlot(String machineid,String sessionid,long fileid,long account) throws SQLException{
		SlotManagerInfo smi =null;
		Connection conn = null;
		boolean ret =false;
		
		try {
			conn = ConnectionUtil.getConnection();
		} catch (SQLException e) {
			logger.warn("Get Slot : " + e.getMessage());
			throw new SQLException("(SlotManager)Create Connection Fail (" + e.getMessage() + ")");
		} 
		
		try{
			smi = getSlotInfo(machineid,sessionid,fileid,conn);
			//create slot if not exists
			if(smi==null){
				String MaxSlot  =MAXDOWNLOADSLOT;
				logger.info(MaxSlot);
				// A null or empty MAXDOWNLOADSLOT means a limit of 0. Non-numeric text makes
				// parseInt fail, and the catch below rethrows that as an SQLException like any
				// other failure.
				if(MaxSlot==null||MaxSlot.length()==0){
					MaxSlot ="0";					
				}
			
				ret = createSlot(machineid,sessionid,fileid,account,Integer.parseInt(MaxSlot),conn);
			}else{
				ret = updateSlot(smi,conn);
			}		
		} catch(Exception e){
			logger.info("Get Slot Error : " + e.getMessage());
			throw new SQLException("(SlotManager)Get Slot Error (" + e.getMessage() + ")");
		} finally{
			DBUtils.closeQuietly(conn);
		}		
		
		return ret;		
	}
}
