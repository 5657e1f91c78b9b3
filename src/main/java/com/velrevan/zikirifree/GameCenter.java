/*
 * Bridges the game's native code to Google Play Games services. Each public static call posts a
 * Runnable to the activity's UI thread, checks sign-in through the activity's game helper, and
 * then submits scores, changes or reads achievements, opens the built-in achievement and
 * leaderboard screens, or reads and writes cloud saves. Results the native side waits for come
 * back through three native methods: one for rank, one for achievement XP and one for cloud
 * operations. Cloud data lives in app-state slot 0 and in one snapshot named from key 0. A load
 * that finds no snapshot copies the app-state bytes into one, and blocking snapshot work runs on
 * AsyncTask background threads.
 */
package com.velrevan.zikirifree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;

/**
 * Holds no per-object state: every field is static, so the singleton from getInstance only serves
 * as the connection-callback object and as the target of configure.
 */
public class GameCenter implements GoogleApiClient.ConnectionCallbacks {

	private static final String TAG = "GAMECENTER_TAG";
	/**
	 * Set only by configure, which must run before any other method, since every public method
	 * reads app without a null check.
	 */
	private static Context context = null;
	/**
	 * The same object as context, cast to AppActivity; it supplies the UI thread, the game helper
	 * and the GoogleApiClient.
	 */
	private static AppActivity app = null;
	/**
	 * Created lazily by the first getInstance call and kept for the process lifetime.
	 */
	private static GameCenter instance = null;
	
	/**
	 * Carries the migrated save text from cloudSaveMigrate's background step to its onPostExecute,
	 * which passes it to native code as the loaded data.
	 */
	private static String dataStr = "";
	/**
	 * Reset to 0 before each snapshot open is processed; the post-increment passes 0 as the
	 * starting count to processSnapshotOpenResult and leaves this field at 1.
	 */
	private static int ReTryCount = 0;

	/**
	 * Distinct request codes handed to startActivityForResult for the three Play Games screens.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 10000;
	private static final int REQUEST_LEADERBOARDS = 10001;
	private static final int REQUEST_LEADERBOARD = 10002;

	public static GameCenter getInstance() {
		if (instance == null)
			instance = new GameCenter();
		return instance;
	}

	public void configure(Context context) {
		GameCenter.context = context;
		// The cast throws ClassCastException if the context is not an AppActivity, so configure
		// must receive the activity itself.
		GameCenter.app = (AppActivity) GameCenter.context;
	}

	public static boolean isSignedIn() {
		// Each operation calls this inside its UI-thread Runnable, so sign-in is checked when the
		// work runs, not when it is queued.
		return app.getGameHelper().isSignedIn();
	}

	public static void signIn()
	{
		// Sign-in is started on the UI thread; failures are only logged, and no result is sent to
		// native code from here.
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{
				try
				{
					app.getGameHelper().beginUserInitiatedSignIn();
				}
				catch (Exception e)
				{
					Log.d(TAG, "signIn Exception");
					Log.d(TAG, e.toString());
				}
			}
		});
	}

	public static void signOut()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				try
				{
					// A normal sign-out goes through the helper; the disconnect below runs only if
					// this throws.
					app.getGameHelper().signOut();
				}
				catch (Exception e)
				{
					Log.d(TAG, "signOut Exception");
					Log.d(TAG, e.toString());
					app.getGameHelper().disconnect();
				}
			}
		}); 
	}

	/**
	 * Sends the score with submitScoreImmediate and does not observe the pending result, so the
	 * native side gets no confirmation; when signed out nothing happens.
	 */
	public static void submitScore(final String leaderboardID, final long score)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					Log.d(TAG, "Submit score " + score + " to " + leaderboardID);
						
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
						Games.Leaderboards.submitScoreImmediate(apiClient, leaderboardID, score);
					}
					catch (Exception e)
					{
						Log.d(TAG, "submitScore Exception");
						Log.d(TAG, e.toString());
					}
				}
			}
		});
			
	}

	public static void revealAchievement()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
			
				if (isSignedIn() == true)
				{
					Log.d(TAG, "revealAchievement ================ 1111");
					GoogleApiClient apiClient = app.getGameHelper().getApiClient();
				    // Passing false lets the API answer from cached data instead of forcing a
				    // reload from the server.
				    Games.Achievements.load(apiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() 
				    {
				        @Override
				        public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult)
				        {
							Log.d(TAG, "revealAchievement ================ 2222");
							// On any result other than STATUS_OK the native side gets no
							// callback.
							if ( (loadAchievementsResult != null) && 
								 (loadAchievementsResult.getStatus() != null) && 
								 (loadAchievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) )
							{
								// Summed as a long: for example, two unlocked achievements worth
								// 100 and 250 XP plus a locked one worth 500 give 350.
								long xp = 0;
								
								// Sum the XP of all unlocked achievements
								for (Achievement achievement : loadAchievementsResult.getAchievements())
								{
									if (achievement == null)
										continue;
									int state = achievement.getState();
									if (state == Achievement.STATE_UNLOCKED)
									{
										xp = xp + achievement.getXpValue();
										
										Log.d(TAG, "업적 : " + achievement.getName());
										Log.d(TAG, "XP : " + achievement.getXpValue());
									}
								}
								// The achievement buffer is released after the sum, so the loop
								// must finish reading it first.
								loadAchievementsResult.getAchievements().release();
								
								Log.d(TAG, "revealAchievement ===== 33333     : " + xp);
								cplusCallrevealAchievementMethod(xp);
							}
				        }
				    });
				}
			}
		});
			
	}
	
	/**
	 * Loads the achievement list and calls setSteps with 1 for every non-null entry, ignoring the
	 * results; nothing is reported to native code.
	 */
	public static void resetAchievement()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
			
				if (isSignedIn() == true)
				{
					Log.d(TAG, "resetAchievement() =============== 111");
					GoogleApiClient apiClient = app.getGameHelper().getApiClient();
				    Games.Achievements.load(apiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() 
				    {
				        @Override
				        public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult)
				        {
							Log.d(TAG, "resetAchievement() =============== 222");
				        	// The count check only skips the loop for an empty list; the buffer is
				        	// released in both cases.
				        	if(loadAchievementsResult.getAchievements().getCount() > 0)
							{
								Log.d(TAG, "resetAchievement() =============== 333");
								for (Achievement achievement : loadAchievementsResult.getAchievements())
								{
									if (achievement != null)
									{
										Log.d(TAG, "resetAchievement() =============== 444");
										// apiClient is the effectively final local from the
										// enclosing Runnable, captured by this callback.
										Games.Achievements.setSteps(apiClient, achievement.getAchievementId(), 1);
									}
								}
							}
							loadAchievementsResult.getAchievements().release();
				        }
				    });
				}
			}
		});
	}

	/**
	 * Unlocks one achievement by id with unlockImmediate; errors are only logged and nothing
	 * reaches native code.
	 */
	public static void unlockAchievement(final String achievementID)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					try
					{
						Log.d(TAG, "Try to unlock achievement " + achievementID);
						
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
				        Games.Achievements.unlockImmediate(apiClient, achievementID);
					}
					catch (Exception e)
					{
						Log.d(TAG, "unlockAchievement Exception");
						Log.d(TAG, e.toString());
					}
				}
			}
		});
			
	}

	/**
	 * Adds numSteps to an incremental achievement through incrementImmediate; as with unlocking,
	 * the outcome is not observed.
	 */
	public static void incrementAchievement(final String achievementID, final int numSteps)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
				        Games.Achievements.incrementImmediate(apiClient, achievementID, numSteps);
					}
					catch (Exception e)
					{
						Log.d(TAG, "incrementAchievement Exception");
						Log.d(TAG, e.toString());
					}
				}
			}	
		});
			
	}

	/**
	 * Opens the Play Games achievements screen; signed out, the call does nothing.
	 */
	public static void showAchievements()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
						Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
				        app.startActivityForResult(intent, REQUEST_ACHIEVEMENTS);
					}
					catch (Exception e)
					{
						Log.d(TAG, "showAchievements Exception");
						Log.d(TAG, e.toString());
					}
				}
			}	
		});
			
	}

	/**
	 * Opens the list of all leaderboards, tagged with REQUEST_LEADERBOARDS.
	 */
	public static void showLeaderboards()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
						Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
				        app.startActivityForResult(intent, REQUEST_LEADERBOARDS);
					}
					catch (Exception e)
					{
						Log.d(TAG, "showLeaderboards Exception");
						Log.d(TAG, e.toString());
					}
				}
			}
		});
	}

	/**
	 * Opens one leaderboard by id, tagged with REQUEST_LEADERBOARD.
	 */
	public static void showLeaderboard(final String leaderboardID)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
						Intent intent = Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardID);
				        app.startActivityForResult(intent, REQUEST_LEADERBOARD);
					}
					catch (Exception e)
					{
						Log.d(TAG, "showLeaderboard Exception");
						Log.d(TAG, e.toString());
					}
				}
			}	
		});
	}
	

	/**
	 * Loads the player's all-time public score on one board and reports rank and raw score; signed
	 * out, a setup exception, a null result or a null score each report -1 for both values.
	 */
	public static void getRank(final String leaderboardID)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
						Log.d(TAG, "getRank ====================");
					try
					{
						GoogleApiClient apiClient = app.getGameHelper().getApiClient();
					    // Time span and collection are fixed, so the rank is always the all-time
					    // public one.
					    Games.Leaderboards.loadCurrentPlayerLeaderboardScore(apiClient, leaderboardID, LeaderboardVariant.TIME_SPAN_ALL_TIME,
										LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() 
									    {
									        @Override
									        public void onResult(Leaderboards.LoadPlayerScoreResult leaderboardResult)
									        {
												Log.d(TAG, "getRank 222222");
									        	if (leaderboardResult != null)
									        	{
													LeaderboardScore rankScore = leaderboardResult.getScore();
									        		if(rankScore != null) {
									                    // The raw score is the long value that was
									                    // submitted, not a formatted display string.
									                    long score = rankScore.getRawScore();	
									                    long rank =  rankScore.getRank();
									                    Log.d(TAG, "getRank   rank : " + rank + " score : " + score);
									        			GameCenter.cplusCallgetRankMethod(rank, score);
													}
									                else
									                {
									                	GameCenter.cplusCallgetRankMethod(-1, -1);
									                }
									        	}
									        	else
									        	{
									        		GameCenter.cplusCallgetRankMethod(-1, -1);
									        	}
									            
									        }
									 });
									    					    
					}
					catch (Exception e)
					{
						Log.d(TAG, "getRank Exception");
						Log.d(TAG, e.toString());
						cplusCallgetRankMethod(-1, -1);
					}
				}
				else
				{
					GameCenter.cplusCallgetRankMethod(-1, -1);
				}
			}	
		});
	}

	/**
	 * Writes the string's bytes to app-state key 0. It reports 1 on success and 0 with the status
	 * code on other failures, and sends an out-of-date version into the delete-then-snapshot
	 * chain. An empty string is rejected before the sign-in check.
	 */
	public static void cloudSave_old(final String strData)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (strData.length() <= 0)
				{
					GameCenter.cplusCallCloudCallback(0, "Error : no data");
					return;
				}
				
				if (isSignedIn() == true)
				{
			        GoogleApiClient client = app.getGoogleApiClient();
			        // getBytes uses the platform default charset; the loaders decode with new
			        // String(byte[]), which uses the same charset.
			        byte[] stateData = strData.getBytes();

			        // Save our state locally and also push it to the cloud for sync on  multiple devices.  This will cause  our result callback to be called.
			        PendingResult<AppStateManager.StateResult> result = AppStateManager.updateImmediate(client, 0, stateData);
			        result.setResultCallback(new ResultCallback<AppStateManager.StateResult>()
			        {
			            @Override
			            public void onResult(AppStateManager.StateResult stateResult)
			            {
			                try
			                {
			                    // A version conflict does not report back here. It hands strData to
			                    // cloudSave_oldDelete, which on a clean delete passes it to the
			                    // snapshot-based cloudSave, so the single callback comes from the
			                    // end of that chain.
			                    if (stateResult.getStatus().isSuccess())
			                    {
			                        //Successfully wrote the state to the cloud.
			                    	GameCenter.cplusCallCloudCallback(1, "Success");
			                    }
			                    else if (stateResult.getStatus().getStatusCode() == AppStateStatusCodes.STATUS_WRITE_OUT_OF_DATE_VERSION)
			                    {
			                    	// Delete the old state, then save into a snapshot instead
			                    	GameCenter.cloudSave_oldDelete(strData);
			                    }
			                    else
			                    {
			                    	// The error text carries the numeric status, for example
			                    	// "Error : " followed by the code.
			                    	GameCenter.cplusCallCloudCallback(0, "Error : " + stateResult.getStatus().getStatusCode());
			                    }
			                }
			                catch (Exception e)
			                {
								// Any exception while reading the status is turned into a 0
								// callback, so native code still gets an answer.
								Log.d(TAG, "cloudSave  Exception");
								Log.d(TAG, e.toString());
			                    GameCenter.cplusCallCloudCallback(0, "Error : " + e.toString());
			                }
			            }
			        });
				}
				else
				{
					GameCenter.cplusCallCloudCallback(0, "Error : sign in");
				}
			}	
		});
	}
	
	/**
	 * Deletes app-state key 0 and, once the delete returns STATUS_OK, writes strData into the
	 * snapshot through cloudSave; any other status is reported as 0 with the code.
	 */
	public static void cloudSave_oldDelete(final String strData)
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
			        GoogleApiClient client = app.getGoogleApiClient();

			        // The delete must finish before cloudSave starts, which is why cloudSave is
			        // called from this callback and not alongside it.
			        PendingResult<AppStateManager.StateDeletedResult> result = AppStateManager.delete(client, 0);
			        result.setResultCallback(new ResultCallback<AppStateManager.StateDeletedResult>()
			        {
			            @Override
			            public void onResult(AppStateManager.StateDeletedResult stateResult)
			            {
			                try
			                {
			                	int status = stateResult.getStatus().getStatusCode();
			        			if (status == GamesStatusCodes.STATUS_OK)
			        				GameCenter.cloudSave(strData);
			        			else
			        				GameCenter.cplusCallCloudCallback(0, "Error : " + status);
			                }
			                catch (Exception e)
			                {
								Log.d(TAG, "cloudDelete Exception");
								Log.d(TAG, e.toString());
			                    GameCenter.cplusCallCloudCallback(0, "Error : " + e.toString());
			                }
			            }
			        });
				}
				else
				{
					GameCenter.cplusCallCloudCallback(0, "Error : sign in!");
				}
			}	
		});
	}

	/**
	 * Reads app-state key 0 and reports 1 with the decoded data, -2 with an empty string when the
	 * key is missing or the network gave no data, or 0 with an error.
	 */
	public static void cloudLoad_old()
	{
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true)
				{
			        GoogleApiClient client = app.getGoogleApiClient();
			        PendingResult<AppStateManager.StateResult> result = AppStateManager.load(client, 0);
			        result.setResultCallback(new ResultCallback<AppStateManager.StateResult>()
			        {
			            @Override
			            public void onResult(AppStateManager.StateResult stateResult)
			            {
			            	try
							{
				                if (stateResult.getStatus().isSuccess())
				                {
				                    // The local copy of the state is reported as the loaded data.
				                    byte[] data = stateResult.getLoadedResult().getLocalData();
									Log.d(TAG, "cloudLoad Success");
				                    GameCenter.cplusCallCloudCallback(1, new String(data));
				                }
				                else
				                {
				                    AppStateManager.StateLoadedResult loadedResult = stateResult.getLoadedResult();
				                    // Both of these codes mean no saved state could be found,
				                    // which native code receives as the distinct -2 result.
				                    if (loadedResult.getStatus().getStatusCode() == AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND || 
				                    		loadedResult.getStatus().getStatusCode() == AppStateStatusCodes.STATUS_NETWORK_ERROR_NO_DATA)
				                    	GameCenter.cplusCallCloudCallback(-2, "");
				                    else
				                    	GameCenter.cplusCallCloudCallback(0, "Error : " + stateResult.getStatus().getStatusCode());
				                }
							}
							catch (Exception e)
							{
								Log.d(TAG, "cloudLoad 111 Exception");
								Log.d(TAG, e.toString());
								GameCenter.cplusCallCloudCallback(0, "Error : Exception!");
							}		                
			            }
			        });
				}
				else
				{
					GameCenter.cplusCallCloudCallback(0, "Error : sign in!");
				}
			}	
		});
	}


	/**
	 * Bounds conflict resolution in processSnapshotOpenResult to three resolveConflict calls per
	 * open.
	 */
	private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;		

	/**
	 * Overwrites the single snapshot with strData and reports 1 on a successful commit or 0 on any
	 * failure. Opening with create set to true makes a missing snapshot count as an empty one to
	 * fill. The blocking await calls are why the work runs in an AsyncTask.
	 */
	public static void cloudSave(final String strData) {
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true) 
				{
					// The name of the Snapshot is the filename that we pass to Snapshots.open. We will use the same 
					// filename every time (rather than creating new files).
					final String snapshotName = makeSnapshotName(0);

					// doInBackground runs on a worker thread, while onPreExecute and onPostExecute
					// run on the UI thread, so the native callback is made from the UI thread.
					AsyncTask<Void, Void, Boolean> updateTask = new AsyncTask<Void, Void, Boolean>() {							

						@Override							
						protected void onPreExecute() {								
							Log.d(TAG, "Updating Saved Game \n" + strData.length());
						}							

						@Override						
						protected Boolean doInBackground(Void... params) {								
							boolean saveSuccess = false;								

							// await blocks this worker thread until the open completes; the true
							// flag creates the snapshot if it does not exist.
							Snapshots.OpenSnapshotResult result = Games.Snapshots.open(app.getGoogleApiClient(), snapshotName, true).await();							

							ReTryCount = 0;
							// Conflicts are resolved here, keeping the newer copy; a null return
							// means no writable snapshot was obtained.
							Snapshot currentSave = processSnapshotOpenResult(result, ReTryCount++);								

							// If currentSave is null, we won't be able to write a new snapshot. 
							if (currentSave != null) {
								// writeBytes replaces the whole contents with the string's bytes,
								// so the snapshot always holds exactly the last saved text.
								currentSave.getSnapshotContents().writeBytes(strData.getBytes());
								
								Log.d(TAG, "writeBytes : " + strData.length());
								
								// The empty change leaves description, cover image and played time
								// as they were.
								SnapshotMetadataChange metadataChange = SnapshotMetadataChange.EMPTY_CHANGE;

								// The commit also closes the snapshot, so currentSave must not be
								// used after this call.
								Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(app.getGoogleApiClient(), currentSave, metadataChange).await();	
								if (!commitResult.getStatus().isSuccess()) {
									Log.d(TAG, "Failed to commit Snapshot.\n" + commitResult.getStatus().getStatusMessage());								
								} else {									
									saveSuccess = true;								
								}							
							}							

							return saveSuccess;						
						}							

						@Override						
						protected void onPostExecute(Boolean result) {								
							if (result) { 
								Log.d(TAG, "saved_games_update_success");		
								GameCenter.cplusCallCloudCallback(1, "saved_games_update_success");									
							} else {									
								Log.d(TAG, "saved_games_update_failure");		
								GameCenter.cplusCallCloudCallback(0, "saved_games_update_failure");									
							}							
						}						
					};						
					// Starts the background task; this Runnable returns right away, and the
					// callback comes later from onPostExecute.
					updateTask.execute();					
				} else {
					GameCenter.cplusCallCloudCallback(0, "Error : sign in!");
				}					
			}
		});
	}

	/**
	 * Opens the snapshot without creating it. An open snapshot is read and reported as 1 with its
	 * text, and a read error as 0. A missing snapshot starts migration from app state; any other
	 * failure reports 0.
	 */
	public static void cloudLoad() {
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true) 
				{
					String snapshotName = makeSnapshotName(0);
					// The false flag means a missing snapshot yields a not-found status instead of
					// a new empty snapshot.
					PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(app.getGoogleApiClient(), snapshotName, false);								
					Log.d(TAG, "Loading Saved Game");
					ResultCallback<Snapshots.OpenSnapshotResult> callback = new ResultCallback<Snapshots.OpenSnapshotResult>() { 
						@Override 
						public void onResult(final Snapshots.OpenSnapshotResult openSnapshotResult) 
						{ 
							// Resolving a conflict blocks on await(), which the UI thread may not do, so the open
							// result is processed in the background and reported back on the UI thread.
							new AsyncTask<Void, Void, Snapshot>() {
								@Override
								protected Snapshot doInBackground(Void... params) {
									ReTryCount = 0;
									// Conflicts are resolved by the same rule as in cloudSave, so
									// a load may pick the newer of two copies.
									return processSnapshotOpenResult(openSnapshotResult, ReTryCount++); 
								}

								@Override
								protected void onPostExecute(Snapshot snapshot) {
									if (snapshot != null) { 
										Log.d(TAG, "saved_games_load_success");		
								
										try
										{
											// readFully returns all bytes of the contents, decoded
											// below with the default charset.
											byte[] data = snapshot.getSnapshotContents().readFully();
											Log.d(TAG, new String(data));
											GameCenter.cplusCallCloudCallback(1, new String(data));
										}
										catch (IOException e) 
							            {
							            	Log.d(TAG, "Exception reading snapshot: " + e.getMessage());
											GameCenter.cplusCallCloudCallback(0, "Exception reading snapshot: " + e.getMessage());
							            }
								
										// Metadata is still logged and the snapshot closed after
										// an IOException, since both steps follow the try block.
										displaySnapshotMetadata(snapshot.getMetadata());
										// Loading only reads, so the snapshot is discarded, not
										// committed, which leaves the stored contents unchanged.
										Games.Snapshots.discardAndClose(app.getGoogleApiClient(), snapshot);
									} 
									else 
									{
										// No snapshot yet: migrate the old app state into one
										if ((openSnapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) ||
											(openSnapshotResult.getStatus().getStatusCode() == AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND))
										{
											Log.d(TAG, "STATUS_SNAPSHOT_NOT_FOUND\n" + openSnapshotResult.getStatus().getStatusMessage());
											// Migration sends its own callback, so this branch
											// must not report anything itself.
											cloudSaveMigrate();
										}
										else
										{
											Log.d(TAG, "saved_games_load_failure\n" + openSnapshotResult.getStatus().getStatusMessage());		
											GameCenter.cplusCallCloudCallback(0, "saved_games_load_failure");					
										}
									} 
								}
							}.execute();
						}					
					};						
					pendingResult.setResultCallback(callback);					
				} else {
					GameCenter.cplusCallCloudCallback(0, "Error : sign in!");
				}					
			
			}
		});
	}

	/**
	 * Copies the bytes from app-state key 0 into the snapshot, adds display metadata, and reports
	 * 1 with the copied text or 0 with "Fail". A failed app-state load, for example when nothing
	 * was ever saved there, also reports 0.
	 */
	public static void cloudSaveMigrate() {
		app.runOnUiThread(new Runnable(){ 
			@Override
			public void run()
			{  
				if (isSignedIn() == true) 
				{
					final String snapshotName = makeSnapshotName(0);									
					// The launcher icon is decoded on the UI thread before the task starts and is
					// used as the snapshot's cover image.
					final Bitmap coverImage = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_launcher);									
					AsyncTask<Void, Void, Boolean> migrateTask = new AsyncTask<Void, Void, Boolean>() {										

						@Override									
						protected void onPreExecute() {										
							Log.d(TAG, "Migrating");								
						}										

						@Override									
						protected Boolean doInBackground(Void... params) {		
							boolean pushSuccess = false;										
							// First, load up the state from the app state slot
							AppStateManager.StateResult loadResult = AppStateManager.load(app.getGoogleApiClient(), 0).await();								
							if (!loadResult.getStatus().isSuccess()) {								
								Log.d(TAG, "Could not load App State for migration.\n" + loadResult.getStatus().getStatusMessage());										
								return pushSuccess;									
							} 
							
							byte[] data = loadResult.getLoadedResult().getLocalData();
							// Kept in the static field because onPostExecute cannot see this local
							// array.
							dataStr = new String(data);
											
							// Next, open and overwrite the same state in a snapshot										
							Snapshots.OpenSnapshotResult snapResult = Games.Snapshots.open(app.getGoogleApiClient(), snapshotName, true).await();										

							ReTryCount = 0;
							Snapshot currentSave = processSnapshotOpenResult(snapResult, ReTryCount++);										
							// If currentSave is null, we won't be able to push this state										
							if (currentSave != null) {									
								// The app-state bytes are written unchanged, so the snapshot holds
								// exactly what the old slot held.
								currentSave.getSnapshotContents().writeBytes(data);										

								// Start from the snapshot's metadata and add metadata shown in the saved games UI.
								SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()										
									.fromMetadata(currentSave.getMetadata())										
									.setCoverImage(coverImage)										
									.setDescription("Saved game #" + 0)										
									.setPlayedTimeMillis(1 * 60 * 60 * 1000)										
									.build();										
								Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(app.getGoogleApiClient(), currentSave, metadataChange).await();											
								if (!commitResult.getStatus().isSuccess()) {										
									Log.d(TAG, "Failed to commit Snapshot.\n" + commitResult.getStatus().getStatusMessage());									
								} else {
									pushSuccess = true;									
								}								
							}										

							return pushSuccess;									
						}										

						@Override									
						protected void onPostExecute(Boolean result) {									
							if (result) {										
								Log.d(TAG, "Migrated to Saved Games : length" + dataStr.length());		
								// On success native code gets the migrated data as if it had been
								// loaded, so one cloudLoad call ends with the save contents either
								// way.
								GameCenter.cplusCallCloudCallback(1, dataStr);
							} else {										
								Log.d(TAG, "Failed to migrate to Saved Games.");		
								GameCenter.cplusCallCloudCallback(0, "Fail");
							}									
						}									
					};										

					migrateTask.execute();								
				} else {
					GameCenter.cplusCallCloudCallback(0, "Error : sign in!");
				}					
			}
		});
	}

	/**
	 * Conflict resolution for when Snapshots are opened. Blocks while resolving conflicts.
	 * @param result     the result of opening a snapshot
	 * @param retryCount number of resolve attempts made so far
	 * @return the opened snapshot, or null on failure
	 */     
	public static Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount) 
	{
		// The count is raised before use. A first call with 0 resolves at counts 1 and 2 and
		// recurses; at count 3 it resolves a third time and then, since 3 < 3 is false, returns
		// null without looking at that last result.
		retryCount++;
		int status = result.getStatus().getStatusCode();
		Log.i(TAG, "Save Result status: " + status);

		Snapshot resolvedSnapshot = null;
		if (status == GamesStatusCodes.STATUS_OK) 
		{
			// A successful open returns the snapshot, which the caller then owns and must commit
			// or discard.
			return result.getSnapshot();
		} 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) 
		{
			// Contents-unavailable still hands back a snapshot object, so callers treat it like
			// success.
			return result.getSnapshot();
		} 
		else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) 
		{
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();

			// Resolve between conflicts by selecting the newest of the conflicting snapshots.
			resolvedSnapshot = snapshot;

			// Compares the last-modified timestamps; on a tie the original snapshot is kept. For
			// example, 1000 against 2000 picks the conflicting copy.
			if (snapshot.getMetadata().getLastModifiedTimestamp() <
					conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
				resolvedSnapshot = conflictSnapshot;
			}

			// This await blocks, so the method must not be called on the UI thread; each caller
			// here uses an AsyncTask.
			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(app.getGoogleApiClient(), 
					result.getConflictId(), resolvedSnapshot).await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) 
			{
				// Recursively attempt again
				return processSnapshotOpenResult(resolveResult, retryCount);
			} 
			else 
			{
				// Fail, return null.
				Log.d(TAG, "Could not resolve snapshot conflicts");
			}
		}
		// Any status other than the three handled ones also ends here as null.
		return null; 
	}

	/**
	 * Every caller passes 0, which gives "Snapshot-0", so all saves and loads share one snapshot.
	 */
	public static String makeSnapshotName(int appStateKey) 
	{
		// I use a constant, but this string could be generated from some aspect of the game state
		return "Snapshot-" + String.valueOf(appStateKey);
	}

	// Displays your current saved state in the console
	public static void displaySnapshotMetadata(SnapshotMetadata metadata) {
		// Timestamps and played time are printed as raw numbers, and the text is only logged.
		String desc = "Source: Saved Games\n" +
				"Description: " + metadata.getDescription() + "\n" +
				"Name: " + metadata.getUniqueName() + "\n" +
				"Last Modified: " + metadata.getLastModifiedTimestamp() + "\n" +
				"Played Time: " + metadata.getPlayedTime() + "\n" +
				"Cover Image URL: " + metadata.getCoverImageUrl();

		Log.d(TAG, "displaySnapshotMetadata\n" + desc);
	}


	/**
	 * Connection events are only logged; no game state changes on connect or suspend.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected : ");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended : ");
	}

	/**
	 * Receives rank and raw score, or -1 for both when no rank could be obtained.
	 */
	private static native void cplusCallgetRankMethod(long ranking, long score);
	/**
	 * Receives the total XP of unlocked achievements, and only after a STATUS_OK load.
	 */
	private static native void cplusCallrevealAchievementMethod(long xp);
	/**
	 * success is 1 with the data or a message, 0 with an error text, or -2 from cloudLoad_old when
	 * no saved state exists.
	 */
	private native static void cplusCallCloudCallback(int success, String cause);
}
