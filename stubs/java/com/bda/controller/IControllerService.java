/*
 * Stand-in for the MOGA controller SDK (a device), written from its callers in
 * com.zalvevik.gba.input (GamepadInput, ControllerBinder). It binds to no service.
 */
package com.bda.controller;

/**
 * Names the controller service; callers only use the class name as the intent action.
 */
public interface IControllerService {
}
