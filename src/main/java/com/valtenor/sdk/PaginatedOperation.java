package com.valtenor.sdk;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP GET operations on ValteNor' REST service return Json objects in
 * pagination form. PaginatedOperation is used to provide simple pagination-handling
 * and supplying the correct parameters to Paginator.java.
 */

/* Paginated operation */
final class PaginatedOperation extends BCOperation {
   Paginator paginator;
   Map<String, String> params = new HashMap<String, String>();
   String siteId;
   String ibeaconKey;
   String bluetoothAddress;
   Location location;

   public PaginatedOperation() {
       super();
   }
   
   /**
    * An attempt to stop the currently running operation.
    */
   @Override
   public void perform() {
       // Stopping the paginator and marking the operation cancelled happen under one lock on this
       // operation.
       synchronized (this) {
           if (this.paginator != null) {
               this.paginator.stop();
           }

           setState(BCOperationState.BC_OPERATION_CANCELLED_STATE);
       }
   }

   /**
    * start(OperationCallback resultCallback, OperationHandler completionListener)
    * 
    * Starts a pagination operation.
    * 
    * @param resultCallback completion callback of successfully/unsuccessfully completing a pagination operation
    * @param completionListener completion callback of executing BlueCatSDK operations
    * 
    */
   public void start(OperationCallback resultCallback, OperationHandler completionListener)
    {
        // The paginator is created once and reused. Later starts keep the first callbacks and the
        // lists already accumulated, and params is shared by reference with it.
        if (this.paginator == null) {
            this.paginator = new Paginator(this, this.getIdentifier(), params, resultCallback, completionListener);
        }

        // fetchAll makes ResponseHandler keep requesting pages. fetchPage does nothing while a
        // request is still loading.
        this.paginator.fetchAll = true;
        this.paginator.fetchPage(1);
    }
}
