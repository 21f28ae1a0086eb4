/*
 * Keeps a per-instance cache of teams keyed by team ID, plus team invites and the times each cache
 * was filled, and issues team requests that report back through one shared operation callback.
 * That callback branches on the operation type stored in the result bundle. A team list is merged
 * into the map and stamps mCachedTeamsAt, a created team is added, and a deleted team is removed.
 * Each public request first replaces mPersonCallback, so results of a request still in flight go
 * to whichever callback was passed last.
 */
package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import com.valtenor.sdk.BCOperation.BCOperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BCPersonApi
{
	private static final String TAG = "BCPersonApi";
	/**
	 * A ConcurrentHashMap allows reads and writes from other threads without locking; readers copy
	 * its values and sort them because the map keeps no order.
	 */
	protected Map<String, BCTeam> mTeamForKey;
	protected BCTeamInvite[] mCachedTeamInvites;
	private BCPersonCallback mPersonCallback;
	protected Date mCachedTeamsAt;
	protected Date mCachedTeamInvitesAt;

    /**
     * Results arrive here rather than at the operation's own callback, because the requests below
     * pass this object to start directly.
     */
    private OperationCallback mOperationCallback = new OperationCallback()
    {
        @Override
        public void onResult( Bundle result )
		{
		    BCOperationType operationType = (BCOperationType)result.getSerializable("ValteNorSDK_OPERATION_TYPE");
			// Deletion is handled only in onResult, while GET_TEAMS and CREATE_TEAM are handled
			// only in onSuccess.
			if ( operationType == BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM )
			{
				BCTeam team = result.getParcelable( "ValteNorSDK_TEAM" );
				removeCachedTeam( team );

				if ( mPersonCallback != null )
				{
					mPersonCallback.onDidDeleteTeam();
				}
			}
        }

        @Override
        public void onSuccess( Bundle result )
        {
			BCOperationType operationType = (BCOperationType)result.getSerializable("ValteNorSDK_OPERATION_TYPE");
			if ( operationType == BCOperationType.BC_OPERATION_TYPE_GET_TEAMS )
			{
				// Teams are merged into the map, not replaced, so teams missing from the new list
				// stay cached.
				List<BCTeam> teams = result.getParcelableArrayList( "ValteNorSDK_TEAMS" );
				cacheTeamsFromArray( teams );
				// The timestamp is set after caching, so hasTeamsCacheExpired measures age from
				// the last successful load.
				mCachedTeamsAt = new Date();
				
				if ( mPersonCallback != null )
				{
					mPersonCallback.onDidLoadTeams( getAllCachedTeams() );
				}
			}
			else if ( operationType == BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM )
			{
				BCTeam team = result.getParcelable( "ValteNorSDK_TEAM" );
				cacheTeam( team );
				
				if ( mPersonCallback != null )
				{
					mPersonCallback.onDidCreateTeam( team );
				}
			}
        }

        @Override
        public void onFailure( BCError error )
        {
            if ( mPersonCallback != null )
            {
                mPersonCallback.onDidFailWithError( error );
            }
        }
    };

	public Date getCachedTeamsAt() {
		return mCachedTeamsAt;
	}

	public void setCachedTeamsAt(Date cachedTeamsAt) {
		this.mCachedTeamsAt = cachedTeamsAt;
	}

	public List<BCTeamInvite> getCachedTeamInvites() {
		// Returns a fresh empty list when nothing is cached; otherwise a fixed-size list backed by
		// the cached array.
		return mCachedTeamInvites == null ? new ArrayList<BCTeamInvite>() : Arrays.asList(mCachedTeamInvites);
	}

	public void setAllCachedTeamInvites(List<BCTeamInvite> cachedTeamInvites) {
		// Stores an array copy, so later changes to the passed list do not affect the cache.
		this.mCachedTeamInvites = cachedTeamInvites.toArray(new BCTeamInvite[cachedTeamInvites.size()]);
	}

	public Date getCachedTeamInvitesAt() {
		return mCachedTeamInvitesAt;
	}

	public void setCachedTeamInvitesAt(Date cachedTeamInvitesAt) {
		this.mCachedTeamInvitesAt = cachedTeamInvitesAt;
	}

	public BCPersonApi()
	{
		mTeamForKey = new ConcurrentHashMap<String, BCTeam>();
	}

	//get cached teams and sort
	public List<BCTeam> getAllCachedTeams()
	{
		List<BCTeam> toSort = new ArrayList<BCTeam>(mTeamForKey.values());
		return BCAccountManagerHelper.sortTeams(toSort, true);
	}
	
	public boolean hasTeamsCacheExpired()
	{
		return BCAccountManagerHelper.isExpired(mCachedTeamsAt);
	}
	
	public int getTeamCount()
	{
		return mTeamForKey.size();
	}
	
	//cache teams from list
	public void cacheTeamsFromArray( List<BCTeam> teams )
	{
		if ( teams != null )
		{
			for (BCTeam team : teams )
			{
				cacheTeam( team );
			}
		}
	}
	
	public void cacheTeam( BCTeam team )
	{
		// Teams with a blank ID or the ID constant below are not cached; a team whose ID is
		// already present replaces the old entry.
		if ( !BCAccountManagerHelper.isBlank(team.getTeamID())
				&& !team.getTeamID().equals( "00000000-0000-0000-0000-000000000000" ) )
		{
			mTeamForKey.put( team.getTeamID(), team );
		}
	}
	//remove team from cache, null check only
	public void removeCachedTeam( BCTeam cachedTeam )
	{
		if ( cachedTeam != null )
		{
			// Removal is by team ID, so any object with the same ID removes the cached one.
			mTeamForKey.remove( cachedTeam.getTeamID() );
		}
	}
	//get cached teams by ID
	public BCTeam getCachedTeamWithTeamID(String teamID)
	{
		return BCAccountManagerHelper.isBlank(teamID) ? null : mTeamForKey.get(teamID);
	}
	
	public List<BCTeam> getCachedTeamsWithOwner( BCPerson owner )
	{
		// A null owner yields null, not an empty list; otherwise teams are filtered by the owner's
		// user name and sorted like getAllCachedTeams.
		if ( owner == null )
		{
			return null;
		}
		else
		{
			return BCAccountManagerHelper.sortTeams( BCAccountManagerHelper.filterTeams( new ArrayList<BCTeam>( mTeamForKey.values() ), owner.getUserName() ), true );
		}
	}
	
	public void getTeams(boolean preferCached, BCPersonCallback callback)
	{
		mPersonCallback = callback;

		// When preferCached is true and the cache is still fresh, the callback is answered
		// synchronously from the map with no request. Otherwise a paginated GET_TEAMS request runs
		// with no handler.
		if ( !preferCached || hasTeamsCacheExpired() )
		{
			PaginatedOperation teamsOp = new PaginatedOperation();
			teamsOp.setOperationType(BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
			teamsOp.setIdentifier("teams");
			teamsOp.start( mOperationCallback , null);
		}
		else
		{
			if ( mPersonCallback != null )
			{
				mPersonCallback.onDidLoadTeams( getAllCachedTeams() );
			}
		}
	}

	//Create a new team from BCTeam object
	public void createTeam(BCTeam team, BCPersonCallback callback)
	{
		mPersonCallback = callback;

		try 
		{
			// The team is serialized with Gson and reparsed into a JSONObject for the request
			// body. If parsing fails, the error is only logged and no callback method is called.
			String json = GsonProvider.getGson().toJson(team, BCTeam.class);
			JSONObject body = new JSONObject(json);

			PostObjectsOperation teamsOp = new PostObjectsOperation();
			teamsOp.setOperationType(BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
			teamsOp.setIdentifier("teams");
			teamsOp.body = body;
			teamsOp.start( mOperationCallback , null);
		}
		catch (JSONException e)
		{
		    Log.e(TAG, e.toString());
		}
	}

	public void deleteTeam(BCTeam team, BCPersonCallback callback)
	{
		mPersonCallback = callback;

		Bundle params = new Bundle();
		params.putParcelable("ValteNorSDK_TEAM", team);

        DeleteOperation deleteTeamOp = new DeleteOperation();
		deleteTeamOp.setOperationType(BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
		// The team ID is appended to the request path and the team itself is passed in params.
		deleteTeamOp.setIdentifier("teams/"+ team.getTeamID());
		deleteTeamOp.params = params;
		deleteTeamOp.start( mOperationCallback );
	}
}
