/*
 * Fills the lookup tables of the AnnotationDatabase it extends. The tables list, by fully
 * qualified name, which classes hold injection points and which of their fields and constructors
 * carry each annotation. Each fill method adds to a collection the caller owns rather than
 * returning a new one. The annotation maps are keyed first by annotation class name, then by class
 * name, with a set of member names at the leaf. All names are string literals, so renaming or
 * moving an injected class, or adding an injected field, needs its entry here changed by hand.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
	/**
	 * Records annotated field names per class, first under the Inject annotation and then under
	 * InjectView, each in its own inner map. An outer entry already present is reused, so classes
	 * recorded there earlier stay. A class key already in an inner map has its field set replaced
	 * by put, not merged.
	 */
	public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
		String annotationClassName = "com.google.inject.Inject";
		// Get-or-create: a null result means nothing has been recorded for this annotation yet, so
		// a fresh inner map is stored before any class goes into it.
		Map<String, Set<String>> mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,mapClassWithInjectionNameToFieldSet);
		}
		// Each class gets a new set; reusing one set object would make every class share the same
		// field names.
		Set<String> fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("preferences");
		fieldNameSet.add("timeFormatUtil");
		// This class ends with three names under Inject (googleAnalyticsHelper, preferences,
		// timeFormatUtil); the HashSet keeps no order.
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.WalkInfoFragment",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("preferences");
		fieldNameSet.add("adapter");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.WalkingTimesFragment",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("preferences");
		fieldNameSet.add("currentActivityInstanceSaver");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.MainActivity",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("preferences");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.StatisticsFragment",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("context");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("context");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.util.TimeFormatUtil",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("currentActivityInstanceSaver");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.AlarmNotificationBroadcastReceiver",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("googleAnalyticsHelper");
		fieldNameSet.add("preferences");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.SettingsFragment",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("timeFormatUtil");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.WalkingTimeListAdapter",fieldNameSet );
		// The variables are reused for the view annotation, and the lookup is repeated because its
		// outer entry is separate from the Inject one.
		annotationClassName = "roboguice.inject.InjectView";
		mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
			mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName,mapClassWithInjectionNameToFieldSet);
		}
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("walkStopButton");
		fieldNameSet.add("walkStartButton");
		fieldNameSet.add("stepsCountText");
		fieldNameSet.add("walkSkipButton");
		fieldNameSet.add("progressBar");
		fieldNameSet.add("dogImage");
		fieldNameSet.add("progressText");
		// WalkInfoFragment is also listed under Inject; the separate inner maps keep its view
		// fields apart from its injected fields.
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.WalkInfoFragment",fieldNameSet );
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("addWalkingTimeButton");
		mapClassWithInjectionNameToFieldSet .put("org.jalmeno.yar.walkydoggy.ui.WalkingTimesFragment",fieldNameSet );
	}

	/**
	 * Adds nothing, so the caller's map is left as passed and no class is recorded as having
	 * annotated methods.
	 */
	public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
	}

	/**
	 * Uses the same get-or-create step as the field method. Each constructor is written as <init>,
	 * a colon, then its parameter type names; here it is a single Context parameter for
	 * Preferences.
	 */
	public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
		String annotationClassName = "com.google.inject.Inject";
		Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);
		if (mapClassWithInjectionNameToConstructorSet == null) {
			mapClassWithInjectionNameToConstructorSet = new HashMap<String, Set<String>>();
			mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName,mapClassWithInjectionNameToConstructorSet);
		 }
		Set<String> constructorSet = new HashSet<String>();
		constructorSet.add("<init>:android.content.Context");
		mapClassWithInjectionNameToConstructorSet .put("org.jalmeno.yar.walkydoggy.Preferences",constructorSet );
	}

	/**
	 * Adds the names of classes that hold an injection point of any kind. A name already in the
	 * set is not added twice.
	 */
	public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.WalkInfoFragment");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.WalkingTimesFragment");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.MainActivity");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.StatisticsFragment");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.util.TimeFormatUtil");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.AlarmNotificationBroadcastReceiver");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.SingleFragmentActivity");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.Preferences");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.SettingsFragment");
		classesContainingInjectionPointsSet.add("org.jalmeno.yar.walkydoggy.ui.WalkingTimeListAdapter");
	}

	/**
	 * Adds the types that can be bound for injection, covering field types such as the view
	 * widgets as well as the Context constructor parameter.
	 */
	public void fillBindableClasses(HashSet<String> injectedClasses) {
		injectedClasses.add("android.content.Context");
		injectedClasses.add("org.jalmeno.yar.walkydoggy.util.GoogleAnalyticsHelper");
		injectedClasses.add("android.widget.TextView");
		injectedClasses.add("android.support.design.widget.FloatingActionButton");
		injectedClasses.add("android.widget.ProgressBar");
		injectedClasses.add("org.jalmeno.yar.walkydoggy.util.TimeFormatUtil");
		injectedClasses.add("org.jalmeno.yar.walkydoggy.CurrentActivityInstanceSaver");
		injectedClasses.add("android.widget.ImageView");
		injectedClasses.add("android.widget.Button");
		injectedClasses.add("org.jalmeno.yar.walkydoggy.Preferences");
		injectedClasses.add("org.jalmeno.yar.walkydoggy.ui.WalkingTimeListAdapter");
		// These two entries depend on the FragmentUtil flags at call time, so both, one or neither
		// fragment manager type may be added.
		if (FragmentUtil.hasNative) injectedClasses.add("android.app.FragmentManager");
		if (FragmentUtil.hasSupport) injectedClasses.add("android.support.v4.app.FragmentManager");
	}
}
