package com.test.BTClient;

/**
 * This interface can be used to add components to another component.
 * 
 */
public interface IComponentContainer {
   void addComponent(LifeCycleComponent component);
}
