/*
 * Copies a server's archived chat and command logs into the SniperLog table on a background
 * thread. The constructor sets JLog.isDownloading and starts a thread that enters run(). run()
 * opens a MySQL or SQLite connection from the settings held in JLog, then reads each gzip file in
 * the "logs" folder into memory. Each line that starts with a "[hh:mm:ss]" stamp is parsed as a
 * player command or a chat message and inserted as one row, with the date taken from the file
 * name. Progress and completion are sent to the player who started it.
 */
package com.gmail.www.woodrow73.chatsniper.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Download implements Runnable
{
	private Thread t1;
	private Player p;
	
	public Download(Player p){
		this.p = p;
		// The flag is set before the worker thread starts. It is cleared when the database can't be
		// reached, or after every file has been processed without an IOException.
		JLog.isDownloading = true;
		t1 = new Thread(this);
		t1.start();
	}
	
	public void run()
	{
		File file = new File("logs");
		// listFiles returns null when "logs" is not a readable directory; that case is handled by
		// the else branch at the end.
		File[] dir = file.listFiles();
		InputStream fileStream = null;
		InputStream gzipStream = null;
		Reader decoder = null;
		BufferedReader buffered = null;
		Connection c = null;
		PreparedStatement ps = null;
		
		try{
			// JLog.isMySQL picks both the driver class that is loaded and the URL form, so the two
			// branches must stay paired.
			if(JLog.isMySQL){
				Class.forName("com.mysql.jdbc.Driver");
				c = DriverManager.getConnection("jdbc:mysql://" + JLog.ip + "/" + JLog.db, JLog.username, JLog.password);
			}
			else{
				Class.forName("org.sqlite.JDBC");
				c = DriverManager.getConnection("jdbc:sqlite:"+ JLog.sqlitePath);
			}
		}
		catch(SQLException ex){
			ex.printStackTrace();
		}
		catch(ClassNotFoundException ex){
			ex.printStackTrace();
		}
		// With no connection nothing is read, so the flag is cleared here and the method ends.
		if(c == null){
			JLog.isDownloading = false;
			return;
		}
		
		if (dir != null)
		{
			try{
				// Counts every entry in the folder, .gz or not, so the progress message runs up to
				// dir.length.
				int fileNumber = 1;
	            for (File logFile : dir)
	            {
	            	p.sendMessage(ChatColor.DARK_AQUA + "Downloading File " + fileNumber + " of " + dir.length);
	    			fileNumber++;
	            	String fileName = logFile.getName();
	            	
	            	// Only names whose text from the last dot is ".gz" are opened; other entries
	            	// are counted but skipped.
	            	if(fileName.substring(fileName.lastIndexOf(".")).equalsIgnoreCase(".gz")){
		            	fileStream = new FileInputStream(logFile);
		        		gzipStream = new GZIPInputStream(fileStream);
		        		decoder = new InputStreamReader(gzipStream, "UTF-8");
		        		buffered = new BufferedReader(decoder);
		        		// The whole decompressed file is held in this list before any parsing, and
		        		// closing buffered also closes the reader and streams it wraps.
		        		ArrayList<String> al = new ArrayList<String>();
		        		boolean reachedEnd = false;
		        		while(!reachedEnd){
		        			String line = buffered.readLine();
		        			if(line == null){
		        				reachedEnd = true;
		        			}
		        			else{
		        				al.add(line);
		        			}
		        		}
		        		buffered.close();
		        		
		        		// parse the read lines and feed them to the database
		        		CharSequence cmd = " issued server command: /";
		        		for(int i = 0; i < al.size(); i++){
		        			// Indexes, time, <   > , /
		        			// [##:##:##] ... ... ... ...
		        			if(al.get(i).length() >= 12 && al.get(i).charAt(0) == '[' && al.get(i).charAt(3) == ':' && al.get(i).charAt(6) == ':' && al.get(i).charAt(9) == ']'){
		        				int c1 = al.get(i).indexOf("<");
		        				int c2 = al.get(i).indexOf(">");
		        				String fileDate = logFile.getName();
		        				// fileDate is the file name up to its last hyphen, so
		        				// "2014-05-20-1.log.gz" gives "2014-05-20". The numHy == 2 tests
		        				// below accept only names of that date form.
		        				fileDate = fileDate.substring(0, fileDate.lastIndexOf("-"));
		        				int numHy = 0;
		        				for(int ii = 0; ii < fileDate.length(); ii++){
		        					if(fileDate.charAt(ii) == '-'){
		        						numHy++;
		        					}
		        				}
		        				// [17:19:33] INFO: <name> issued server command: /<command>
		        				// or [17:19:33] [Server thread/INFO]: <name> issued server command: /<command>
		        				if(al.get(i).contains(cmd) && numHy == 2){// command
		        					String smallTime = al.get(i).substring(1, 9);
									int thirdColon = -1;
									int colonCount = 0;
									// The time stamp holds two colons, so the third is the one
									// after the level tag; in "[17:19:33] INFO: <name> ..." it is
									// at index 15 and the name starts at index 17.
									for(int ii = 0; ii < al.get(i).length() && thirdColon == -1; ii++){
										if(al.get(i).charAt(ii) == ':'){
											colonCount++;
										}
										if(colonCount == 3){
											thirdColon = ii;
										}
									}
									
									if(thirdColon == -1){
										continue;
									}
									int spaceAfterName = -1;
									boolean foundS = false;
									// The name ends at the first space after it; the search stops
									// three characters short of the line's end.
									for(int ii = thirdColon + 2; ii < (al.get(i).length() - 3) && foundS == false; ii++){
		        						if(al.get(i).charAt(ii) == ' '){
		        							spaceAfterName = ii;
		        							foundS = true;
		        						}
		        					}
									if(!foundS){
										continue;
									}
									String name = al.get(i).substring(thirdColon + 2, spaceAfterName);
									// The command starts at the last slash, so any slashes inside
									// its arguments move this start. If that slash is doubled, as
									// in "//set", the start steps back one so both are kept.
									int cmdLine = al.get(i).lastIndexOf("/");
									if(al.get(i).charAt(cmdLine - 1) == '/'){
										cmdLine--;
									}
									String command = al.get(i).substring(cmdLine);
									String cleanCommand = "";
									// Each apostrophe in the command becomes a space; every other
									// character is copied as is.
									for(int ii = 0; ii < command.length(); ii++){
										cleanCommand = (command.charAt(ii) == '\'') ? (cleanCommand + " ") : (cleanCommand + command.charAt(ii));
									}
									CharSequence csnoslash = "/";
									// skip entries whose name isn't a player's
									if(name.contains(csnoslash) || name.equals("[PT]")){
										continue;
									}
									// Upload
									if(JLog.isMySQL){
			            				// Every row gets UUID '9198' and isCommand 1. An
			            				// SQLException is swallowed, so one failed insert does not
			            				// stop the import.
			            				try{
			            					ps = c.prepareStatement("INSERT INTO SniperLog(Time, Name, Message, UUID, isCommand)" 
					            					+ " VALUES(?, ?, ?, '9198', 1);");
			            					ps.setString(1, fileDate + " " + smallTime);
			            					ps.setString(2, name);
			            					ps.setString(3, cleanCommand);
			    					ps.executeUpdate();
			    					ps.close();
			            				}
			            				catch(SQLException ex){
			            				}
			            			}
			            			else{
			            				try{
			            				 	String term = String.valueOf(Utility.getTime(fileDate + " " + smallTime));
			            					ps = c.prepareStatement("INSERT INTO SniperLog(Time, Name, Message, UUID, isCommand)" 
			            					+ " VALUES(?, ?, ?, '9198', 1);");
			            					ps.setString(1, term);
			            					ps.setString(2, name);
			            					ps.setString(3, cleanCommand);
				            				ps.executeUpdate();
				            				ps.close();
			            				}
			            				catch(SQLException ex){
			            				}
			            			}
		        				}
		        				// normal text
		        				else if(c1 != -1 && c2 != -1 && c1 < c2 && numHy == 2 && al.get(i).charAt(c1 - 2) == ':'){
		        					String smallTime = al.get(i).substring(1, 9);
		        					String name = al.get(i).substring(al.get(i).indexOf("<") + 1, al.get(i).indexOf(">"));
		        					CharSequence csnoslash = "/";
		        					// skip entries whose name isn't a player's
		        					if(name.contains(csnoslash) || name.equals("[PT]")){
		        						continue;
		        					}
		        					
		        					// The message begins two characters past ">", skipping the
		        					// space, and drops the last three characters of the line.
		        					String message = al.get(i).substring(al.get(i).indexOf(">") + 2, (al.get(i).length() - 3));
		        					// We now have all the data needed to upload
		        					String term = String.valueOf(Utility.getTime(fileDate + " " + smallTime));
		        					
		        					// Upload
		        					if(JLog.isMySQL){
		        						// Chat rows are stored the same way as commands but with
		        						// isCommand 0.
		        						try{
		        							ps = c.prepareStatement("INSERT INTO SniperLog(Time, Name, Message, UUID, isCommand)" 
				            					+ " VALUES(?, ?, ?, '9198', 0);");
		        							ps.setString(1, fileDate + " " + smallTime);
		        							ps.setString(2, name);
		        							ps.setString(3, message);
		        							ps.executeUpdate();
		        							ps.close();
		        						}
		        						catch(SQLException ex){
		        						}
		        					}
		        					else{
		        						try{
		        							ps = c.prepareStatement("INSERT INTO SniperLog(Time, Name, Message, UUID, isCommand)" 
				            					+ " VALUES(?, ?, ?, '9198', 0);");
		        							ps.setString(1, term);
		        							ps.setString(2, name);
		        							ps.setString(3, message);
				    					ps.executeUpdate();
				    					ps.close();
		        						}
		        						catch(SQLException ex){
		        						}
		        					}
		        				}
		        			}
		        		}
	            	}
	            }
	            
	            // Only the streams of the last .gz file are still referenced here; earlier files
	            // were closed by buffered.close() after they were read.
	            if(buffered != null){
	    			buffered.close();
	    		}
	    		if(decoder != null){
	    			decoder.close();
	    		}
	    		if(gzipStream != null){
	    			gzipStream.close();
	    		}
	    		if(fileStream != null){
	    			fileStream.close();
	    		}
	            
	            // The completion message and the cleared flag are reached only when no IOException
	            // occurred.
	            p.sendMessage(ChatColor.DARK_RED + "Download Complete");
				JLog.isDownloading = false;
				
				try{
					if(c != null){
						c.close();
					}
					if(ps != null){
						ps.close();
					}
				}
				catch(SQLException ex){
					ex.printStackTrace();
				}
			}
	        catch(IOException e){
	            e.printStackTrace();
	            try{
	            	if(fileStream != null){
	            		fileStream.close();
	            	}
	            }
	            catch(IOException ex){
	            }
	        }
		}
		else
		{
			// This branch logs to the server console and sends nothing to the player.
			JLog.plugin.getServer().getLogger().info("Error; file 'logs' not found in your server folder.");
		}
		
		try{
			t1.join();
		} 
		catch(InterruptedException e){
			e.printStackTrace();
		}
	}
}
