package ly.img.android.sdk.models.state.manager;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;

/**
 * The Context that the layers of an editor are made with. It holds one state model a class, made on
 * first ask with a constructor that takes this handler.
 */
public class StateHandler extends ContextWrapper {
    private final HashMap<Class<?>, Object> stateModels = new HashMap<>();

    public StateHandler(Context base) {
        super(base);
    }

    public synchronized <T> T getStateModel(Class<T> modelClass) {
        Object model = stateModels.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.getConstructor(StateHandler.class).newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No state model: " + modelClass, e);
            }
            stateModels.put(modelClass, model);
        }
        return modelClass.cast(model);
    }
}
