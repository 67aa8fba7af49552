package com.test.BTClient;

/**
 * Interface for listeners that want to be notified about a component's lifecycle.
 * 
 */
public interface LifeCycleComponent {

   /**
    * Called when the component becomes visible.
    */
   void onBecomesVisible();

   /**
    * Called when the component becomes totally invisible.
    */
   void onBecomesTotallyInvisible();

   /**
    * Called when the component becomes visible again after being totally invisible.
    */
   void onBecomesVisibleFromTotallyInvisible();

   /**
    * Called when the component becomes partially invisible.
    */
   void onBecomesPartiallyInvisible();

   /**
    * Called when the component is destroyed.
    */
   void onDestroy();
}
