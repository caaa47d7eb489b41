package lantedor.ba;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.windows.SoundLevel;

/**
 * Activity that builds the navigation drawer menu for one project. Each builder redraws the whole
 * menu from the project's stored state, so call it again after any state change to refresh the
 * icons.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so every instance of this activity shares it. The click handlers below reach the
     * start activity through it.
     */
    private static AssManager aManager;

    private ViewAnimator viewAnimator;
    /**
     * Most click handlers read this field when the item is clicked, not when the menu is built.
     * Changing it later retargets those items without a rebuild.
     */
    private String activeProjGuid;

    private boolean isRegistered;

    /**
     * Test-and-set guard. The first call after construction or after ClearRegistred() returns
     * false and sets the flag. Every later call returns true until the flag is cleared again.
     */
    public boolean IsRegistred() {

        if (!isRegistered) {

            isRegistered = true;
            return false;

        } else return true;

    }

    /**
     * Re-arms the guard, so the next IsRegistred() call returns false once more.
     */
    public void ClearRegistred() {
        isRegistered = false;
    }

    /**
     * Builds the menu with one submenu per source position. The current child of viewAnimator must
     * be a DrawerLayout, or the cast below throws ClassCastException.
     */
    private void fillNavigationViewISO16283(final String projGUID, NavigationView navigationView) {

        // Items whose handler returns false also reach this listener. Items whose handler returns
        // true are consumed and do not.
        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        // If no project matches the GUID, the method returns without clearing, so the previous
        // menu stays visible.
        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            // Cleared before rebuilding so that repeated calls do not append duplicate items.
            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();


            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());


            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    // Uses activeProjGuid rather than the projGUID parameter.
                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    // Returning false lets the click also reach onNavigationItemSelected.
                    return false;
                }
            });

            // One submenu per source position. A count of zero or less adds none, and the menu
            // goes straight to the Receiving submenu.
            for (int i = 0; i < proj.GetSourcePositionNumber(); i++) {

                // Labels count from 1 while indices count from 0. With 3 positions the labels end
                // in 1, 2 and 3, and the handlers get indices 0, 1 and 2.
                SubMenu topChannelMenu_2 = m.addSubMenu(Labels.SourcePosition + " " + (i + 1));

                MenuItem spl;
                if (!proj.IsImpact()) {
                    spl = topChannelMenu_2.add(Labels.SourceSoundLevel);
                    if (proj.IsDone(SoundLevel.SoundLevelType.Source, i, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Each handler needs its own final copy of the loop index. Otherwise it could
                    // not capture i.
                    final int fi = i;
                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            OpenSourceSoundLevelWindow(activeProjGuid, fi);
                            return false;
                        }
                    });

                    // spl now points at the receiving item, so the icon and handler below apply to
                    // it. Impact projects get no source item, only the impact variant.
                    spl = topChannelMenu_2.add(Labels.ReceivingSoundLevel);
                } else {
                    spl = topChannelMenu_2.add(Labels.ReceivingImpactSoundLevel);
                }

                // Runs for both branches above, on whichever receiving item spl holds.
                if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, i, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                final int fi_1 = i;
                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReceivingSoundLevelWindow(activeProjGuid, fi_1);
                        return false;
                    }
                });
            }

            SubMenu topChannelMenu_3 = m.addSubMenu(Labels.Receiving);

            MenuItem spl3 = topChannelMenu_3.add(Labels.ReverberationTime);
            if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                spl3.setIcon(R.drawable.ico_ok64);
            } else spl3.setIcon(R.drawable.ico_empty);

            spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Captures the projGUID parameter, unlike the items that read activeProjGuid
                    // at click time.
                    OpenRT60Window(projGUID);
                    return false;
                }
            });

            spl3 = topChannelMenu_3.add(Labels.Background);
            if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                spl3.setIcon(R.drawable.ico_ok64);
            } else spl3.setIcon(R.drawable.ico_empty);

            spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenBackgroundSoundLevelWindow(projGUID);
                    return false;
                }
            });

            // The report entry appears only when the whole project is Done. It goes at the top
            // level, after the submenus, with no icon.
            if(proj.IsDone() == Project.ProjectStatus.Done)
            {
                m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReport(activeProjGuid);
                        return false;
                    }
                });
            }

            MenuItem tasksMenu = m.add(Labels.Tasks);
            tasksMenu.setIcon(R.drawable.ico_tasks64);

            tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenHomeWindow();
                    // Returns true to consume the click, so onNavigationItemSelected is not called
                    // for this item.
                    return true;
                }
            });
        }
    }

    // for Stipa
    private void fillNavigationViewStipa(final String projGUID, int position) {

        // Looks up the measurement drawer inside the current view of viewAnimator. That view must
        // contain R.id.nav_view_measurement.
        NavigationView navigationView = viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement);

        navigationView.setNavigationItemSelectedListener(this);
        fillNavigationViewStipa(projGUID, navigationView);
    }

    /**
     * Single-position menu with no highlighted item. Unlike the other builders, it does not close
     * the drawers, and it uses the NavigationView it is given.
     */
    private void fillNavigationView(final String projGUID, NavigationView navigationView) {

        navigationView.setNavigationItemSelectedListener(this);

        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());

            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            if (!proj.IsImpact()) {
                MenuItem spl = topChannelMenu.add(Labels.SourceSoundLevel);
                if (proj.IsDone(SoundLevel.SoundLevelType.Source, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenSourceSoundLevelWindow(activeProjGuid, 0);
                        return false;
                    }
                });
            }
            MenuItem spl;
            if (proj.IsImpact()) {
                spl = topChannelMenu.add(Labels.ReceivingImpactSoundLevel);
            } else {
                spl = topChannelMenu.add(Labels.ReceivingSoundLevel);
            }

            if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);
            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenReceivingSoundLevelWindow(activeProjGuid, 0);
                    return false;
                }
            });

            spl = topChannelMenu.add(Labels.ReverberationTime);
            if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);

            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenRT60Window(projGUID);
                    return false;
                }
            });

            spl = topChannelMenu.add(Labels.Background);
            if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                spl.setIcon(R.drawable.ico_ok64);
            } else spl.setIcon(R.drawable.ico_empty);

            spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    OpenBackgroundSoundLevelWindow(projGUID);
                    return false;
                }
            });

            if(proj.IsDone() == Project.ProjectStatus.Done)
            {
                m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReport(activeProjGuid);
                        return false;
                    }
                });
            }

            MenuItem tasksMenu = m.add(Labels.Tasks);
            tasksMenu.setIcon(R.drawable.ico_tasks64);

            tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenHomeWindow();
                    return true;
                }
            });
        }
    }

    /**
     * Like the ISO16283 menu, but marks the item for the given type, and for Source and Receiving
     * also the given position, with the "this" icon. Reverberation-time task types get a reduced
     * menu instead.
     */
    private void fillNavigationView(final String projGUID, SoundLevel.SoundLevelType active, int sourcePos) {

        NavigationView navigationView = (NavigationView) (viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement));

        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        Project proj =  mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());

            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            // The two reverberation-time task types are matched by full name with compareTo == 0,
            // which means exact string equality. This branch adds no report item and no background
            // item.
            if (proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                MenuItem spl3 = topChannelMenu.add(Labels.ReverberationTime);
                // Always marked as the current item, whatever active is and whatever its done
                // state.
                spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });

            } else {

                for (int i = 0; i < proj.GetSourcePositionNumber(); i++) {
                    SubMenu topChannelMenu_2 = m.addSubMenu(Labels.SourcePosition + " " + (i + 1));

                    if (!proj.IsImpact()) {
                        MenuItem spl = topChannelMenu_2.add(Labels.SourceSoundLevel);
                        if (proj.IsDone(SoundLevel.SoundLevelType.Source, i, 0)) {
                            spl.setIcon(R.drawable.ico_ok64);
                        } else spl.setIcon(R.drawable.ico_empty);

                        // Must run after the done/empty choice so that the "this" icon replaces
                        // it.
                        if (active == SoundLevel.SoundLevelType.Source && i == sourcePos)
                            spl.setIcon(R.drawable.ico_this64);
                        final int fi = i;
                        spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                OpenSourceSoundLevelWindow(activeProjGuid, fi);
                                return false;
                            }
                        });
                    }

                    MenuItem spl;

                    if (proj.IsImpact()) {
                        spl = topChannelMenu_2.add(Labels.ReceivingImpactSoundLevel);
                    } else {
                        spl = topChannelMenu_2.add(Labels.ReceivingSoundLevel);
                    }

                    if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, i, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Uses the same position index as the source item, so only the receiving item
                    // under the active position is marked.
                    if (active == SoundLevel.SoundLevelType.Receiving && i == sourcePos)
                        spl.setIcon(R.drawable.ico_this64);
                    final int fi_1 = i;
                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReceivingSoundLevelWindow(activeProjGuid, fi_1);
                            return false;
                        }
                    });
                }

                SubMenu topChannelMenu_3 = m.addSubMenu(Labels.Receiving);

                MenuItem spl3 = topChannelMenu_3.add(Labels.ReverberationTime);
                if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                    spl3.setIcon(R.drawable.ico_ok64);
                } else spl3.setIcon(R.drawable.ico_empty);

                // Reverberation time and background are per project, so they are marked whenever
                // the type matches, regardless of sourcePos.
                if (active == SoundLevel.SoundLevelType.ReverberationTime) spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                spl3 = topChannelMenu_3.add(Labels.Background);
                if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                    spl3.setIcon(R.drawable.ico_ok64);
                } else spl3.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.Background) spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenBackgroundSoundLevelWindow(projGUID);
                        return false;
                    }
                });

                if(proj.IsDone() == Project.ProjectStatus.Done)
                {
                    m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReport(activeProjGuid);
                            return false;
                        }
                    });
                }

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Single-position version of the menu above. Source and receiving use position 0, and the item
     * for the active type gets the "this" icon.
     */
    private void fillNavigationView(final String projGUID, SoundLevel.SoundLevelType active) {

        NavigationView navigationView = viewAnimator.getCurrentView().findViewById(R.id.nav_view_measurement);

        navigationView.setNavigationItemSelectedListener(this);
        ((DrawerLayout) viewAnimator.getCurrentView()).closeDrawers();

        Project proj = mBase().GetProject(projGUID);

        if (proj != null) {

            navigationView.getMenu().clear();
            Menu m = navigationView.getMenu();

            SubMenu topChannelMenu = m.addSubMenu(Labels.Task_ + " " + proj.GetTaskName());


            MenuItem ProjSetup = topChannelMenu.add(Labels.TaskSetup);
            ProjSetup.setIcon(R.drawable.ico_ok64);

            ProjSetup.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {

                    aManager.GetStartActivity().OpenProjDefinitionWindow(activeProjGuid);
                    return false;
                }
            });

            if (proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime.GetFullName()) == 0 || proj.GetTypeFullName().compareTo(Project.TaskType.ReverberationTime_1.GetFullName()) == 0) {
                MenuItem spl3 = topChannelMenu.add(Labels.ReverberationTime);
                spl3.setIcon(R.drawable.ico_this64);

                spl3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenRT60Window(projGUID);
                        return false;
                    }
                });

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            } else {

                if (!proj.IsImpact()) {
                    MenuItem spl = topChannelMenu.add(Labels.SourceSoundLevel);
                    if (proj.IsDone(SoundLevel.SoundLevelType.Source, 0, 0)) {
                        spl.setIcon(R.drawable.ico_ok64);
                    } else spl.setIcon(R.drawable.ico_empty);

                    // Overrides the done/empty icon that was just set, so it must stay after that
                    // choice.
                    if (active == SoundLevel.SoundLevelType.Source) spl.setIcon(R.drawable.ico_this64);

                    spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            OpenSourceSoundLevelWindow(activeProjGuid, 0);


                            return false;
                        }
                    });
                }

                MenuItem spl;
                if (proj.IsImpact()) {
                    spl = topChannelMenu.add(Labels.ReceivingImpactSoundLevel);
                } else {
                    spl = topChannelMenu.add(Labels.ReceivingSoundLevel);
                }

                if (proj.IsDone(SoundLevel.SoundLevelType.Receiving, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);
                if (active == SoundLevel.SoundLevelType.Receiving) spl.setIcon(R.drawable.ico_this64);
                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenReceivingSoundLevelWindow(activeProjGuid, 0);
                        return false;
                    }
                });


                spl = topChannelMenu.add(Labels.ReverberationTime);
                if (proj.IsDone(SoundLevel.SoundLevelType.ReverberationTime, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.ReverberationTime) spl.setIcon(R.drawable.ico_this64);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        OpenRT60Window(projGUID);


                        return false;
                    }
                });

                spl = topChannelMenu.add(Labels.Background);
                if (proj.IsDone(SoundLevel.SoundLevelType.Background, 0, 0)) {
                    spl.setIcon(R.drawable.ico_ok64);
                } else spl.setIcon(R.drawable.ico_empty);

                if (active == SoundLevel.SoundLevelType.Background) spl.setIcon(R.drawable.ico_this64);

                spl.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        OpenBackgroundSoundLevelWindow(projGUID);
                        return false;
                    }
                });


                if(proj.IsDone() == Project.ProjectStatus.Done)
                {
                    m.add(Labels.Report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            OpenReport(activeProjGuid);
                            return false;
                        }
                    });
                }

                MenuItem tasksMenu = m.add(Labels.Tasks);
                tasksMenu.setIcon(R.drawable.ico_tasks64);

                tasksMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        aManager.GetStartActivity().OpenHomeWindow();
                        return true;
                    }
                });
            }
        }
    }
}
