/*
 * Hooks a method whose result is an android.net.Uri and, for targets tied to an SDK package, emits
 * a report of that Uri to BrandSafetyUtils.detectAdClick. The Uri descriptor is handed to
 * ResultHook. acceptResponse takes the value of any non-null CallResult. emitClickDetection adds
 * the static report call.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;

import java.util.Arrays;

import belnodor.config.CallResult;
import belnodor.instructions.InstructionFactory;
import belnodor.opcodes.DexOpcode;
import belnodor.references.MethodRef;
import belnodor.references.StringConstant;
import belnodor.spec.HookSpec;

public final class AdClickUriHook extends ResultHook
{
    protected AdClickUriHook(HookTarget targetMethod, HookSpec spec)
    {
        super(targetMethod, spec, "Landroid/net/Uri;");
    }

    @Override
    protected final boolean acceptResponse(CallResult response)
    {
        // A non-null response is always accepted and its value stored in the inherited field; only
        // a null response falls through to ResultHook's own rule.
        if (response != null)
        {
            value = response.getValue();
            return true;
        }
        return super.acceptResponse(response);
    }

    @Override
    protected final void emitClickDetection(CodeBuilder builder, int tempReg)
    {
        // With an empty SDK package nothing is emitted, so no click is reported.
        if (!target.sdkPackage.isEmpty())
        {
            // detect ad click
            builder.add(InstructionFactory.withReference(DexOpcode.CONST_STRING, 0,
                            new StringConstant(target.sdkPackage)));

            // With an argument count of 2, only tempReg (the Uri) and v0 (the package string just
            // loaded) are passed, matching detectAdClick(Uri, String).
            builder.add(InstructionFactory.invoke(DexOpcode.INVOKE_STATIC, 2,
                            tempReg, 0, 2, 3, 4,
                            new MethodRef(
                                    "Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                                    "detectAdClick",
                                    Arrays.asList("Landroid/net/Uri;", "Ljava/lang/String;"),
                                    "V")));
        }
    }
}
