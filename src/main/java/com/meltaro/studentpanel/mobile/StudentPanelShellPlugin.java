package com.meltaro.studentpanel.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

// The app's own plugin, reached by the web app through the bridge under this name.
@CapacitorPlugin(name = "StudentPanelShell")
public class StudentPanelShellPlugin extends Plugin {}
