/*
 * Builds replacement code for an instrumented Dalvik method and chooses which hook subclass
 * handles a given target. createHook matches the target's kind flags, its method name with
 * parameter types, and its defining class against a fixed list, then falls back to library hooks
 * from HookLookup. For the chosen hook, buildExecution writes a new body that loads the SDK
 * package into v0, emits the subclass's emitHookCode and records the stage in HookStats.
 * buildInvoke turns a given body into a separate method named by signature, which the default
 * emitHookCode calls with the original arguments. Throughout, getRegisterCount scratch registers
 * come first and the receiver and parameters sit directly above them.
 */
package belnodor.hooks;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookStats;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationStage;
import com.safedk.appwrapper.dexInstrumentors.MethodInstrumentor;
import com.safedk.appwrapper.dexInstrumentors.RegisterMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import belnodor.builder.InvokeInstruction;
import belnodor.builder.MethodParams;
import belnodor.builder.ParamDescriptor;
import belnodor.config.ClassHookInfo;
import belnodor.config.HookLookup;
import belnodor.config.HookRegistry;
import belnodor.config.RuleEntry;
import belnodor.config.RuleSet;
import belnodor.instructions.InstructionFactory;
import belnodor.model.MethodInfo;
import belnodor.model.RegisterState;
import belnodor.opcodes.DexOpcode;
import belnodor.opcodes.ModifierFlag;
import belnodor.references.MethodRef;
import belnodor.references.StringConstant;
import belnodor.util.NameUtils;

public abstract class InstrumentedMethod extends MethodInstrumentor
{
    /**
     * The method being instrumented, with its class, SDK package and kind flags read by createHook
     * and by the emitters.
     */
    protected HookTarget target;
    /**
     * Name of the method that buildInvoke creates and the default emitHookCode invokes; computed
     * once in the constructor.
     */
    String signature;
    /**
     * Passed to emitCopyOnce and emitReturnAggregated by the default emitHookCode; being
     * protected, subclasses can replace it.
     */
    protected InstructionFactory scratchRegisters = InstructionFactory.DEFAULT;
    /**
     * Label recorded with HookStats in buildExecution; null by default.
     */
    String label = null;
    /**
     * When true, buildExecution returns the method's existing implementation and buildInvoke
     * returns null, so the method is left as it was.
     */
    private boolean skipInstrumentation = false;

    /**
     * Number of scratch registers below the parameters, taken from getRegisterCount in
     * buildExecution; diffRegisters reads it, so it is 0 until buildExecution has run.
     */
    private int registerBase = 0;
    /**
     * Register count of the new body, set by buildExecution and written into its MethodParams.
     */
    private int totalRegisters = 0;

    /**
     * Passing instrumented as false turns the hook into a pass-through. packageParamsInLambda
     * together with a non-empty SDK package registers that package with HookRegistry, flagged
     * true.
     */
    protected InstrumentedMethod(HookTarget targetMethod, boolean packageParamsInLambda, boolean instrumented)
    {
        target = targetMethod;
        // buildSignature is overridable and runs here during construction, so an override sees
        // subclass fields still at their defaults.
        signature = buildSignature(targetMethod.method);
        skipInstrumentation = !instrumented;
        if (packageParamsInLambda && !targetMethod.sdkPackage.isEmpty())
        {
            HookRegistry.getInstance().register(targetMethod.sdkPackage, true);
        }
    }

    /**
     * Returns the hook for the target, or null when nothing matches; checks run in a fixed order
     * and the first match returns. Activity, WebViewClient, View and Amazon ViewGroup cases apply
     * to any target, then library hooks are tried, and only a target with sdkInfo whose
     * HookRegistry spec is enabled reaches the SDK-specific cases.
     */
    public static InstrumentedMethod createHook(HookTarget targetMethod)
    {
        // The key is name plus parameter types without the return type; for example onNewIntent
        // taking an Intent gives "onNewIntent(Landroid/content/Intent;)", the form every
        // comparison below uses.
        String methodKey = targetMethod.method.getName() +
                NameUtils.parameterSignature(targetMethod.method);
        String ruleClassName = NameUtils.toClassName(targetMethod.classDef.getType());
        // Rule entry for the target's class; a rule named after the method suppresses the matching
        // WebViewClient hooks.
        RuleEntry entry = RuleSet.getInstance().getEntry(ruleClassName);

        if (targetMethod.isActivity)
        {
            // activity hook
            if (methodKey.equals("onNewIntent(Landroid/content/Intent;)"))
            {
                return new ActivityNewIntentHook(targetMethod);
            }
            else if (methodKey.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
            {
                return new ActivityTouchHook(targetMethod,
                        "Activity dispatchTouchEvent",
                        false, "activityOnTouch");
            }
        }

        if (targetMethod.isWebViewClient)
        {
            if (methodKey.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)"))
            {
                RuleSet.getInstance();
                // When the class has a shouldOverrideUrlLoading rule, no hook is made here and the
                // target falls through to the later checks.
                if (!RuleSet.hasRule(entry, "shouldOverrideUrlLoading"))
                {
                    return new WebViewOverrideUrlHook(targetMethod,
                            "WebViewClient shouldOverrideUrlLoading",
                            false);
                }
            }
            if (methodKey.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)"))
            {
                RuleSet.getInstance();
                if (!RuleSet.hasRule(entry, "shouldOverrideUrlLoading"))
                {
                    return new WebViewOverrideUrlHeadersHook(targetMethod,
                            "WebViewClient shouldOverrideUrlLoadingWithHeaders",
                            false);
                }
            }
        }

        if (targetMethod.isView)
        {
            if (methodKey.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
            {
                return new ViewTouchHook(targetMethod, "View dispatchTouchEvent", false);
            }
        }

        // Matching is a substring test on the method's string form, and only onInterceptTouchEvent
        // qualifies.
        if (targetMethod.isViewGroup && targetMethod.method.toString().contains("Lcom/amazon/device/ads"))
        {
            if (methodKey.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)"))
            {
                return new ViewGroupInterceptHook(targetMethod, "ViewGroup onInterceptTouchEvent");
            }
        }
        // Library hooks are tried before the SDK-specific cases, so a configured library hook
        // takes precedence over them.
        InstrumentedMethod libraryHook = createLibraryHook(targetMethod);
        if (libraryHook != null)
        {
            return libraryHook;
        }

        // The SDK-specific cases run only when the target has sdkInfo and the spec stored under
        // its package key is enabled; otherwise the method ends with null.
        if (targetMethod.sdkInfo != null)
        {
            HookRegistry.getInstance();
            String hookName =
                    HookRegistry.sdkKey(targetMethod.sdkPackage);
            if (HookRegistry.getInstance().getSpec(hookName).isEnabled())
            {
                String methodName = targetMethod.method.getName();
                methodKey = methodName + NameUtils.parameterSignature(targetMethod.method);
                String className = targetMethod.method.getDefiningClass();
                String sdkRuleClassName = NameUtils.toClassName(targetMethod.classDef.getType());
                RuleEntry sdkRuleEntry = RuleSet.getInstance().getEntry(sdkRuleClassName);
                // Inside an SDK, an activity's onCreate also gets a hook that reads the Intent
                // through getIntent.
                if (targetMethod.isActivity)
                {
                    // activity hook
                    if (methodKey.equals("onCreate(Landroid/os/Bundle;)"))
                    {
                        return new ActivityGetIntentHook(targetMethod);
                    }
                    else if (methodKey.equals("onNewIntent(Landroid/content/Intent;)"))
                    {
                        return new ActivityNewIntentHook(targetMethod);
                    }
                    else if (methodKey.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
                    {
                        return new ActivityTouchHook(targetMethod,
                                "Activity dispatchTouchEvent",
                                false,"activityOnTouch");
                    }
                }

                if (targetMethod.isWebViewClient)
                {
                    if (methodKey.equals("onLoadResource(Landroid/webkit/WebView;Ljava/lang/String;)"))
                    {
                        return new WebViewLoadResourceHook(targetMethod,
                                "WebViewClient onLoadResource",
                                false);
                    }
                    // Both shouldInterceptRequest overloads are skipped when the class carries a
                    // shouldInterceptRequest rule, and they fall through to the next checks.
                    if (methodKey.equals("shouldInterceptRequest(Landroid/webkit/WebView;Ljava/lang/String;)"))
                    {
                        RuleSet.getInstance();
                        if (!RuleSet.hasRule(sdkRuleEntry, "shouldInterceptRequest"))
                        {
                            return new WebViewInterceptHook(targetMethod,
                                    "WebViewClient shouldInterceptRequest",
                                    false);
                        }
                    }
                    if (methodKey.equals("shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)"))
                    {
                        // WebViewClient.shouldInterceptRequest(WebView view, WebResourceRequest request)
                        RuleSet.getInstance();
                        if (!RuleSet.hasRule(sdkRuleEntry, "shouldInterceptRequest"))
                        {
                            return new WebViewInterceptHeadersHook(targetMethod,
                                    "WebViewClient shouldInterceptRequestWithHeaders",
                                    false);
                        }
                    }
                    if (methodKey.equals("onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)"))
                    {
                        return new WebViewPageFinishedHook(targetMethod,
                                "WebViewClient onPageFinished",
                                false);
                    }
                    if (methodKey.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)"))
                    {
                        RuleSet.getInstance();
                        if (!RuleSet.hasRule(sdkRuleEntry, "shouldOverrideUrlLoading"))
                        {
                            return new WebViewOverrideUrlHook(targetMethod,
                                    "WebViewClient shouldOverrideUrlLoading",
                                    false);
                        }
                    }
                    if (methodKey.equals("shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)"))
                    {
                        RuleSet.getInstance();
                        if (!RuleSet.hasRule(sdkRuleEntry, "shouldOverrideUrlLoading"))
                        {
                            return new WebViewOverrideUrlHeadersHook(targetMethod,
                                    "WebViewClient shouldOverrideUrlLoadingWithHeaders",
                                    false);
                        }
                    }
                }
                if (targetMethod.isCompletionListener)
                {
                    if (methodKey.equals("onCompletion(Landroid/media/MediaPlayer;)"))
                    {
                        return new MediaPlayerCompletionHook(targetMethod,
                                "MediaPlayer.OnCompletionListener onCompletion",
                                false);
                    }
                }

                // Click and touch listener hooks are limited to three SDK package prefixes, each
                // matched as a substring of the method's string form.
                if (targetMethod.isClickListener && (targetMethod.method.toString().contains("Lcom/fyber/inneractive/sdk")
                || targetMethod.method.toString().contains("Lcom/bytedance/sdk/openadsdk")
                || targetMethod.method.toString().contains("Lcom/inmobi/media")))
                {
                    if (methodKey.equals("onClick(Landroid/view/View;)"))
                    {
                        return new OnClickListenerHook(targetMethod,
                                "View.OnClickListener onClick",
                                false);
                    }
                }

                if (targetMethod.isTouchListener && (targetMethod.method.toString().contains("Lcom/fyber/inneractive/sdk")
                || targetMethod.method.toString().contains("Lcom/bytedance/sdk/openadsdk")
                || targetMethod.method.toString().contains("Lcom/inmobi/media")))
                {
                    if (methodKey.equals("onTouch(Landroid/view/View;Landroid/view/MotionEvent;)"))
                    {
                        return new OnTouchListenerHook(targetMethod,
                                "View.OnTouchListener onTouch",
                                false);
                    }
                }

                if (targetMethod.isView)
                {
                    if (methodKey.equals("dispatchTouchEvent(Landroid/view/MotionEvent;)"))
                    {
                        return new ViewTouchHook(targetMethod, "WebView dispatchTouchEvent", false);
                    }
                }

                // The outer test admits onInterceptTouchEvent or any method whose string contains
                // the ByteDance prefix. A hook is returned only when the string also contains the
                // Amazon prefix.
                if (targetMethod.isViewGroup && (methodKey.equals("onInterceptTouchEvent(Landroid/view/MotionEvent;)")
                || targetMethod.method.toString().contains("Lcom/bytedance/sdk")))
                {
                    if (targetMethod.method.toString().contains("Lcom/amazon/device/ads"))
                    {
                        return new ViewGroupInterceptHook(targetMethod, "ViewGroup onInterceptTouchEvent");
                    }
                }

                // The AppLovin cases match an exact class descriptor and method name, where
                // "<init>" selects constructors.
                if (className.equals("Lcom/applovin/mediation/ads/MaxAdView;") && methodName.equals("<init>"))
                {
                    return new MaxAdViewHook(targetMethod);
                }
                else if (className.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdView;") &&
                        methodName.equals("<init>"))
                {
                    return new MaxNativeAdViewHook(targetMethod);
                }
                else if (className.equals("Lcom/applovin/mediation/nativeAds/MaxNativeAdLoader;") &&
                        methodName.equals("render"))
                {
                    return new MaxNativeAdLoaderHook(targetMethod);
                }
                else if (className.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$RewardedAdListener;") && (
                        methodName.equals("onVideoComplete") ||
                                methodName.equals("onSkippedVideo")))
                {
                    // The label joins listener type and method name, for example
                    // "ByteDanceMediationAdapter.RewardedAdListener onVideoComplete".
                    return new ByteDanceAdListenerHook(targetMethod,
                            "ByteDanceMediationAdapter.RewardedAdListener " + methodName,
                            false);
                }
                else if (className.equals("Lcom/applovin/mediation/adapters/ByteDanceMediationAdapter$InterstitialAdListener;") &&
                        (methodName.equals("onVideoComplete") ||
                                methodName.equals("onSkippedVideo")))
                {
                    return new ByteDanceAdListenerHook(targetMethod,
                            "ByteDanceMediationAdapter.InterstitialAdListener " + methodName,
                            false);
                }

                // Only methods that HookLookup reports as JavaScript interface methods in InMobi
                // classes get MRAID hooks. Each open-style method maps to "onMraidOpen" and each
                // expand-style method to "onMraidExpand".
                if (HookLookup.isJavascriptInterface(targetMethod.method) && targetMethod.method.toString().contains("Lcom/inmobi/media"))
                {
                    if (methodKey.equals("open(Ljava/lang/String;Ljava/lang/String;)"))
                    {
                        return new MraidHook(targetMethod, "mraid.open",
                                "onMraidOpen", false);
                    }
                    else if (methodKey.equals("openEmbedded(Ljava/lang/String;Ljava/lang/String;)"))
                    {
                        return new MraidHook(targetMethod, "imraid.openEmbedded",
                                "onMraidOpen", false);
                    }
                    else if (methodKey.equals("openWithoutTracker(Ljava/lang/String;Ljava/lang/String;)"))
                    {
                        return new MraidHook(targetMethod, "imraid.openWithoutTracker",
                                "onMraidOpen", false);
                    }
                    else if (methodKey.equals("openExternal(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)"))
                    {
                        return new MraidHook(targetMethod, "imraid.openExternal",
                                "onMraidOpen", false);
                    }
                    else if (methodKey.equals("expand(Ljava/lang/String;Ljava/lang/String;)"))
                    {
                        return new MraidHook(targetMethod, "mraid.expand",
                                "onMraidExpand", false);
                    }
                    else if (methodKey.equals("customExpand(Ljava/lang/String;Ljava/lang/String;IFZZ)"))
                    {
                        return new MraidHook(targetMethod, "imraid.customExpand",
                                "onMraidExpand", false);
                    }
                }

                // MraidSignalCommunication is matched by exact descriptor, and its methods take an
                // Object and a String.
                if (className.equals("Lcom/mbridge/msdk/mbsignalcommon/mraid/MraidSignalCommunication;"))
                {
                    if (methodKey.equals("open(Ljava/lang/Object;Ljava/lang/String;)"))
                    {
                        return new MraidSignalHook(targetMethod,
                                "mraid.open",
                                "onMraidOpen", false);
                    }
                    else if (methodKey.equals("expand(Ljava/lang/Object;Ljava/lang/String;)"))
                    {
                        return new MraidSignalHook(targetMethod,
                                "mraid.expand",
                                "onMraidExpand", false);
                    }
                }

                // For the Unity bridge, constructors get UnityBridgeHook. A JavaScript interface
                // handleInvocation(String) gets an InvocationHook calling onHandleInvocation with
                // three parameter types.
                if (className.equals("Lcom/unity3d/services/core/webview/bridge/WebViewBridgeInterface;"))
                {
                    if (methodName.equals("<init>"))
                    {
                        return new UnityBridgeHook(targetMethod, false);
                    }
                    if (HookLookup.isJavascriptInterface(targetMethod.method) &&
                            methodKey.equals("handleInvocation(Ljava/lang/String;)"))
                    {
                        return new InvocationHook(targetMethod,
                                "onHandleInvocation",
                                false,
                                "onHandleInvocation",
                                Arrays.asList("Ljava/lang/String;",
                                        "Lcom/unity3d/services/core/webview/bridge/WebViewBridgeInterface;",
                                        "Ljava/lang/String;"), Arrays.asList(0, 1));
                    }
                }

                // Any class under the ironsource prefix qualifies, but only for a JavaScript
                // interface receiveMessageFromExternal taking one String.
                if (className.startsWith("Lcom/ironsource/") && (HookLookup.isJavascriptInterface(targetMethod.method) &&
                        methodKey.equals("receiveMessageFromExternal(Ljava/lang/String;)")))
                {
                    // receiveMessageFromExternal
                    return new InvocationHook(targetMethod,
                            "onReceiveMessageFromExternal",
                            false,
                            "onReceiveMessageFromExternal",
                            Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;", "Ljava/lang/String;"),
                            Arrays.asList(0, 1));
                }
                // Within the SDK branch the library lookup is repeated as the last step, and its
                // result, possibly null, becomes createHook's result.
                return createLibraryHook(targetMethod);
            }
        }

        return null;
    }

    /**
     * Finds a library hook by trying an exact class hook from findClassHook first. Otherwise it
     * takes the first candidate class whose normalized name passes classMatches against the
     * method's normalized defining class. It returns null when neither finds one.
     */
    private static InstrumentedMethod createLibraryHook(HookTarget target)
    {
        ClassHookInfo classHookInfo = HookLookup.getInstance().findClassHook(target.method);
        if (classHookInfo != null)
        {
            return new LibraryMethodHook(target, classHookInfo);
        }
        else
        {
            MethodInfo method = target.method;
            String className = NameUtils.normalizeClassName(method.getDefiningClass());
            String classStr = null;
            // first candidate class that matches the method's defining class
            for (String cls : HookLookup.getInstance().candidateClasses(method))
            {
                // Each candidate goes through toTypeName before normalizing, so both sides of
                // classMatches are in the same normalized form.
                String pkg = NameUtils.normalizeClassName(NameUtils.toTypeName(cls));
                if (classMatches(pkg, className))
                {
                    classStr = cls;
                    // break keeps the first match, so the order of candidateClasses decides
                    // between several matches.
                    break;
                }
            }
            if (classStr != null)
            {
                // getClassHook is keyed by the candidate's original string, not its normalized
                // form.
                classHookInfo = HookLookup.getInstance().getClassHook(classStr);
                return new LibraryMethodHook(target, classHookInfo);
            }
        }
        return null;
    }

    /**
     * Shorthand for a hook that is instrumented and registers its SDK package whenever that
     * package is non-empty.
     */
    protected InstrumentedMethod(HookTarget target)
    {
        this(target, true, true);
    }

    /**
     * Behaves the same as the one-argument constructor.
     */
    protected InstrumentedMethod(HookTarget targetMethod, byte status)
    {
        this(targetMethod, true, true);
    }

    /**
     * Produces the new body for the target. The register layout is fixed first. v0 gets the SDK
     * package before emitHookCode, so hooks can pass it as an argument. Only then is the hook's
     * code emitted and the stage recorded.
     */
    public final RegisterState buildExecution()
    {
        if (skipInstrumentation)
        {
            return target.method.getImplementation();
        }

        // Example: with the default base of 5, a non-static method whose parameters take 2
        // registers gets 5 + 2 + 1 = 8 registers; Dalvik places the receiver and parameters in the
        // top registers, so the receiver lands in v5, exactly at registerBase.
        registerBase = getRegisterCount();
        totalRegisters = countRegisters(registerBase);

        RegisterMap registerStack = new RegisterMap(this,
                target.method,
                registerBase);

        CodeBuilder builder = new CodeBuilder(target.classDef);

        String title = NameUtils.describe(target.classDef,
                target.method);
        builder.log(target.sdkPackage,
                "Execution> " + title);

        // load the SDK package into v0
        builder.add(InstructionFactory.withReference(DexOpcode.CONST_STRING, 0, new StringConstant(target.sdkPackage)));

        // registerBase serves as the temp register, which for an instance method is also the
        // receiver's register.
        emitHookCode(builder, registerStack, registerBase);

        HookStats.getInstance().record(target.classDef.getType(),
                target.method,
                target.sdkPackage, InstrumentationStage.EXECUTION, label);

        // The new body has no try blocks or debug items, and its register count must cover scratch
        // plus argument registers for the arguments to land at registerBase.
        return new MethodParams(totalRegisters, builder.getInstructions(), null, null);
    }

    /**
     * Turns the given body into a method on the same class named by signature, keeping parameter
     * types, return type, annotations and restrictions; the default emitHookCode's call targets
     * this method.
     */
    public MethodInfo buildInvoke(RegisterState state)
    {
        if (skipInstrumentation)
        {
            return null;
        }

        boolean isStatic = ModifierFlag.STATIC.isSet(target.method.getAccessFlags());
        boolean isPublic = ModifierFlag.PUBLIC.isSet(target.method.getAccessFlags());
        boolean isProtected = ModifierFlag.PROTECTED.isSet(target.method.getAccessFlags());
        boolean isPrivate = ModifierFlag.PRIVATE.isSet(target.method.getAccessFlags());
        List<ParamDescriptor> lParams = new ArrayList<>();
        int idx = 0;
        // Parameters are named by position, for example two parameters yield p0 and p1.
        for (CharSequence param : target.method.getParameterTypes())
        {
            lParams.add(new ParamDescriptor(
                    param.toString(),
                    (Set) null, "p" + idx));
            idx++;
        }
        // Only public, private, protected and static carry over; the target's other access flags
        // are not copied.
        int flags = 0;
        flags |= isPublic ? ModifierFlag.PUBLIC.getValue() : 0;
        flags |= isPrivate ? ModifierFlag.PRIVATE.getValue() : 0;
        flags |= isProtected ? ModifierFlag.PROTECTED.getValue() : 0;
        flags |= isStatic ? ModifierFlag.STATIC.getValue() : 0;

        // The body keeps state's register count, instructions, try blocks and debug items as
        // given.
        MethodInfo output = new InvokeInstruction(
                target.method.getDefiningClass(),
                signature,
                lParams,
                target.method.getReturnType(),
                flags,
                target.method.getAnnotations(),
                target.method.getRestrictions(),
                new MethodParams(state.getRegisterCount(), state.getInstructions(),
                        state.getTryBlocks(), state.getDebugItems()));
        return output;
    }

    /**
     * Derives the name of the method created in buildInvoke from the defining class, name and
     * descriptor through hookedMethodName.
     */
    protected String buildSignature(MethodInfo method)
    {
        String sig = hookedMethodName(null,
                method.getDefiningClass(),
                method.getName(),
                NameUtils.methodDescriptor(method));
        return sig;
    }

    /**
     * Returns start plus the parameter registers plus one for an instance method's receiver; for
     * example start 5 and a static method with 3 parameter registers gives 8.
     */
    private int countRegisters(int start)
    {
        boolean allocateTemp = !ModifierFlag.STATIC.isSet(target.method.getAccessFlags());
        int oldCount = NameUtils.parameterRegisterCount(target.method);
        int newCount = start + oldCount + (allocateTemp ? 1 : 0);
        return newCount;
    }

    /**
     * Compares the new body's register count with output's. It uses registerBase from the last
     * buildExecution, so before that call only argument registers are counted.
     */
    @Override
    protected int diffRegisters(MethodInfo output)
    {
        return countRegisters(registerBase) - countMethodRegisters(output);
    }

    /**
     * Default hook body: forwards the original arguments to the method named by signature, then
     * emits the emitCopyOnce and emitReturnAggregated steps, both given v2 as their temp register.
     */
    protected void emitHookCode(CodeBuilder builder,
                                RegisterMap registerStack,
                                int tempRegister)
    {
        boolean allocateTemp = !ModifierFlag.STATIC.isSet(target.method.getAccessFlags());
        boolean isPrivate = ModifierFlag.PRIVATE.isSet(target.method.getAccessFlags());

        // Parameter names follow the same p0, p1 scheme as buildInvoke, so this reference
        // describes the method built there.
        List<ParamDescriptor> lParams = new ArrayList<>();
        int idx = 0;
        for (CharSequence param : target.method.getParameterTypes())
        {
            lParams.add(new ParamDescriptor(
                    param.toString(),
                    (Set) null, "p" + idx));
            idx++;
        }

        MethodRef invoke = new MethodRef(
                target.method.getDefiningClass(),
                signature,
                lParams,
                target.method.getReturnType());

        // Static targets use invoke-static/range. Private instance methods need
        // invoke-direct/range in Dalvik, and other instance methods use invoke-virtual/range.
        DexOpcode opcode = DexOpcode.INVOKE_STATIC_RANGE;
        if (allocateTemp)
        {
            opcode = isPrivate ? DexOpcode.INVOKE_DIRECT_RANGE : DexOpcode.INVOKE_VIRTUAL_RANGE;
        }
        // The range starts at registerBase and spans receiver plus parameters, for example v5 to
        // v7 for an instance method with two parameter registers, exactly where the arguments
        // arrived.
        builder.add(InstructionFactory.invokeRange(
                opcode,
                registerBase,
                NameUtils.parameterRegisterCount(target.method) + (allocateTemp ? 1 : 0),
                invoke));
        // v2 lies in the scratch area below registerBase, apart from the arguments, and apart from
        // v0, which buildExecution loads with the package, and v1, which the activity hooks fill.
        int hookTemp = 2;

        emitCopyOnce(builder, invoke, scratchRegisters, hookTemp, false);

        emitReturnAggregated(builder,
                scratchRegisters,
                target.method.getReturnType(),
                hookTemp);
    }

    /**
     * Number of scratch registers, v0 to v4, placed below the arguments; an override shifts
     * registerBase, the register total and the invoke range with it.
     */
    protected int getRegisterCount()
    {
        return 5;
    }
}
