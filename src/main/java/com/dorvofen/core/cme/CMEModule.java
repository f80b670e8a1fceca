package com.dorvofen.core.cme;

import android.content.Context;

import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.cme.models.Container;
import com.dorvofen.core.cme.models.Containers;
import com.dorvofen.core.cme.models.Contents;
import com.dorvofen.core.cme.models.Schema;
import com.dorvofen.core.cme.models.Schemas;
import com.dorvofen.core.cme.models.Structure;
import com.dorvofen.core.cme.models.Structures;
import com.dorvofen.core.exceptions.PwException;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Use the CME module via the Dorvofen Core library to query data that has been constructed within Dorvofen's CMS.
 */
public final class CMEModule extends CoreModule {

    private static final String PACKAGE_NAME = CMEModule.class.getSimpleName();
    private static final String SDK_NAME = "PW_CME";

    /**
     * Marks an optional int argument as unset. CMEManager omits fields equal to this from request
     * bodies, so no real limit, offset, depth or structure id of -1 can be sent through the
     * optional paths.
     */
    public static final int NO_VALUE = -1;
    /**
     * Asks for the whole hierarchy. It cannot be -1, because -1 is NO_VALUE, which leaves depth
     * out.
     */
    public static final int DEPTH_FULL_HIERARCHY = -2;

    /**
     * Both singleton fields are volatile so the double-checked locking in getInstance and
     * getCMEImp never hands another thread a partly constructed object.
     */
    private static volatile CMEModule cmeModule;
    private volatile CMEImp cmeImp;

    private final NetworkManagerImp networkMgrImp;

    private CMEModule(Context context) {
        // The environment is read from PwCoreSession once, when the singleton is built. The core
        // session must already be available at that point.
        super(PACKAGE_NAME, Config.SDK_VERSION, Config.CORE_REQUIRED_VERSION, PwCoreSession.getInstance().getEnvironment());
        // Built from the context passed to the first getInstance call, and kept for the life of
        // the singleton.
        networkMgrImp = new NetworkManagerImp(context);
    }

    /**
     * Created lazily on the first public call. Every public method goes through here, so none of
     * them can see a null implementation.
     */
    private CMEImp getCMEImp() {
        if (cmeImp == null) {
            synchronized (CMEImp.class) {
                if (cmeImp == null) {
                    cmeImp = new CMEImp(networkMgrImp);
                }
            }
        }
        return cmeImp;
    }

    /**
     * Only the first call's context is used. Later calls return the same instance and ignore the
     * context they pass.
     */
    public static CMEModule getInstance(Context context) {
        if (cmeModule == null) {
            synchronized (CMEModule.class) {
                if (cmeModule == null) {
                    cmeModule = new CMEModule(context);
                }
            }
        }
        return cmeModule;
    }

    @Override
    protected void onCoreInitialized(Context context, boolean newInstall, boolean upgrade) {
        // Registers this SDK with the core session before CoreModule runs its own initialisation.
        PwCoreSession.getInstance().registerSDK(context, SDK_NAME, Config.SDK_VERSION);
        super.onCoreInitialized(context, newInstall, upgrade);
    }

    /**
     * Gets a list of containers.
     *
     * @param context the context
     * @return the containers
     * @throws PwException the pw exception
     */
    public Containers getContainers(Context context) throws PwException {
        return getCMEImp().getContainers(context);
    }

    /**
     * Gets a specific container.
     *
     * @param context      The context.
     * @param containerId The container id.
     * @return the container
     * @throws PwException the pw exception
     */
    public Container getContainer(Context context, String containerId) throws PwException {
        return getCMEImp().getContainer(context, containerId);
    }

    /**
     * Gets a list of all schemas.
     *
     * @param context the context
     * @return the schemas
     * @throws PwException the pw exception
     */
    public Schemas getSchemas(Context context) throws PwException {
        // Passes NO_VALUE for both limit and offset. For that pair, CMEManager.buildSchemasBody
        // returns an empty string.
        return getCMEImp().getSchemas(context, NO_VALUE, NO_VALUE);
    }

    /**
     * Gets a page of schemas.
     *
     * @param context The context.
     * @param limit The number of results to return.
     * @param offset The page number.
     * @return the schemas
     * @throws PwException the pw exception
     */
    public Schemas getSchemas(Context context, int limit, int offset) throws PwException {
        return getCMEImp().getSchemas(context, limit, offset);
    }

    /**
     * Gets a single schema.
     *
     * @param context  The context.
     * @param schemaId The schema id.
     * @return the schema
     * @throws PwException the pw exception
     */
    public Schema getSchema(Context context, String schemaId) throws PwException {
        return getCMEImp().getSchema(context, schemaId);
    }

    /**
     * Gets a list of structures.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param includeSchema To also include the schemas.
     * @return the structures
     * @throws PwException the pw exception
     */
    public Structures getStructures(Context context, String containerId, int depth, boolean includeSchema) throws PwException {
        // depth takes 0, 1 or DEPTH_FULL_HIERARCHY (-2). includeSchema decides whether schemas
        // come back with the structures.
        return getCMEImp().getStructures(context, containerId, depth, includeSchema);
    }

    /**
     * Gets a single structure.
     *
     * @param context       The context.
     * @param structureId  The structure id.
     * @param containerId The container id.
     * @param depth       Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param includeSchema To also include the schemas.
     * @return the structure
     * @throws PwException the pw exception
     */
    public Structure getStructure(Context context, int structureId, String containerId, int depth, boolean includeSchema)
            throws PwException {
        // Same implementation call as the (containerId, structureId) overload. Only the argument
        // order differs, so swapping structureId and containerId between the two overloads is a
        // compile-time choice, not a behaviour change.
        return getCMEImp().getStructure(context, containerId, structureId, depth, includeSchema);
    }

    /**
     * Gets a single structure.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param includeSchema To also include the schemas.
     * @return the structure
     * @throws PwException the pw exception
     */
    public Structure getStructure(Context context, String containerId, int structureId, int depth, boolean includeSchema) throws PwException {
        return getCMEImp().getStructure(context, containerId, structureId, depth, includeSchema);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param parentId      The parent id.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                int structureId, String parentId,
                                int limit, int offset) throws PwException {
        // NO_VALUE for depth leaves depth out of the request, unlike the overload that takes an
        // explicit depth.
        return getCMEImp().getContents(context, containerId,
                structureId, parentId,
                NO_VALUE, limit, offset);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param parentId      The parent id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                int structureId, String parentId,
                                int depth, int limit, int offset) throws PwException {
        // The argument count picks the meaning of the ints. getContents(ctx, id, 5, "p", 10, 0)
        // has no depth, while the seven-argument form takes depth before limit and offset.
        return getCMEImp().getContents(context, containerId,
                structureId, parentId,
                depth, limit, offset);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param parentId      The parent id.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                String parentId, int limit, int offset) throws PwException {
        // The String third argument selects the parentId variant. An int there selects
        // structureId. Depth is left unset here.
        return getCMEImp().getContents(context, containerId, parentId, NO_VALUE, limit, offset);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param parentId      The parent id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                     String parentId, int depth,
                                     int limit, int offset) throws PwException {
        // depth -2 requests the full hierarchy. -1 is NO_VALUE and leaves depth out rather than
        // meaning unlimited.
        return getCMEImp().getContents(context, containerId, parentId, depth, limit, offset);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                int structureId, int limit, int offset) throws PwException {
        // The five-argument int form reads as structureId, limit, offset. For example,
        // getContents(ctx, id, 5, 10, 0) means structure 5, limit 10, offset 0, with no depth.
        return getCMEImp().getContents(context, containerId, structureId, NO_VALUE, limit, offset);
    }

    /**
     * Gets a list of content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @return the contents
     * @throws PwException the pw exception
     */
    public Contents getContents(Context context, String containerId,
                                     int structureId, int depth,
                                     int limit, int offset) throws PwException {
        // The six-argument int form reads as structureId, depth, limit, offset. For example, (ctx,
        // id, 5, 2, 10, 0) adds depth 2 to the call above.
        return getCMEImp().getContents(context, containerId, structureId, depth, limit, offset);
    }

    /**
     * Gets a list of Content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @param callback      The callback to handle the results.
     */
    public void getContents(Context context, String containerId, int structureId, int limit, int offset, Callback<Contents> callback) throws PwException {
        // Asynchronous variant: results arrive through callback rather than a return value, and
        // depth is left unset.
        getCMEImp().getContents(context, containerId, structureId, NO_VALUE, limit, offset, callback);
    }

    /**
     * Gets a list of Content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param depth         Includes children structures. Depth of 0 returns only structures at the specified structureId; 1 includes structures at the next level, and -2 includes all children structures in the hierarchy, with no depth limit.
     * @param limit         The number of results to return.
     * @param offset        The page number.
     * @param callback      The callback to handle the results.
     */
    public void getContents(Context context, String containerId, int structureId, int depth, int limit, int offset, Callback<Contents> callback) throws PwException {
        getCMEImp().getContents(context, containerId, structureId, depth, limit, offset, callback);
    }

    /**
     * Gets a content.
     *
     * @param context        The context.
     * @param containerId   The container id.
     * @param contentId     The content id.
     * @return the content
     * @throws PwException the pw exception
     */
    public JSONObject getContent(Context context, String containerId, String contentId) throws PwException {
        return getCMEImp().getContent(context, containerId, contentId);
    }

    /**
     * Gets a content.
     *
     * @param context        The context.
     * @param containerId   The container id.
     * @param contentId     The content id.
     * @param structureId   The structure id.
     * @return the content
     * @throws PwException the pw exception
     *
     * @deprecated Use {@link #getContent(Context, String, int, String)} or
     * {@link #getContent(Context, String, String)} instead.
     */
    @Deprecated
    public JSONObject getContent(Context context, String containerId, String contentId, int structureId) throws PwException {
        // Deprecated. It reaches the same call as the (containerId, structureId, contentId)
        // overload, with the last two arguments taking each other's place.
        return getCMEImp().getContent(context, containerId, structureId, contentId);
    }

    /**
     * Gets a content.
     *
     * @param context        The context.
     * @param containerId   The container id.
     * @param structureId   The structure id.
     * @param contentId     The content id.
     * @return the content
     * @throws PwException the pw exception
     */
    public JSONObject getContent(Context context, String containerId, int structureId, String contentId) throws PwException {
        return getCMEImp().getContent(context, containerId, structureId, contentId);
    }

    /**
     * Adds a content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param parentId      The parent id.
     * @param data The data.
     * @throws PwException the pw exception
     */
    public void addContent(Context context, String containerId, int structureId, String parentId, JSONObject data) throws PwException {
        // parentId may be null or empty to add the item without a parent.
        getCMEImp().addContent(context, containerId, structureId, parentId, data);
    }

    /**
     * Adds a content to top level of structure.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param data The data.
     * @throws PwException the pw exception
     */
    public void addContent(Context context, String containerId, int structureId, JSONObject data) throws PwException {
        // Without parentId the content goes to the top level of the structure.
        getCMEImp().addContent(context, containerId, structureId, data);
    }

    /**
     * Adds a content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param structureId  The structure id.
     * @param data The data.
     * @param callback      The callback to handle the results.
     */
    public void addContent(Context context, String containerId, int structureId, JSONObject data, Callback<Response> callback) throws PwException {
        // callback receives the raw OkHttp Response, so status checks and reading the body are
        // left to the caller.
        getCMEImp().addContent(context, containerId, structureId, data, callback);
    }

    /**
     * Updates content.
     *
     * @param context       The context.
     * @param containerId  The container id.
     * @param data The data.
     * @param structureId  The structure id.
     * @throws PwException the pw exception
     *
     * @deprecated Use {@link #updateContent(Context, String, int, JSONObject)} instead.
     */
    @Deprecated
    public void updateContent(Context context, String containerId, JSONObject data, int structureId) throws PwException {
        // Deprecated. It forwards to the same implementation call as the contentId overload, with
        // containerId in the position that overload fills with contentId.
        getCMEImp().updateContent(context, structureId, containerId, data);
    }

    /**
     * Updates a content.
     *
     * @param context       The context.
     * @param contentId     The content id.
     * @param structureId   The structure id.
     * @param data The data.
     * @throws PwException the pw exception
     */
    public void updateContent(Context context, String contentId, int structureId, JSONObject data) throws PwException {
        // Note the argument order here is contentId, structureId, data. The implementation takes
        // structureId first.
        getCMEImp().updateContent(context, structureId, contentId, data);
    }

    /**
     * Updates a content.
     *
     * @param context       The context.
     * @param contentId     The content id.
     * @param structureId   The structure id.
     * @param data The data.
     * @param callback      The callback to handle the results.
     */
    public void updateContent(Context context, String contentId, int structureId, JSONObject data,
                              Callback<Response> callback) throws PwException {
        getCMEImp().updateContent(context, structureId, contentId, data, callback);
    }

    /**
     * Updates a content.
     *
     * @param context       The context.
     * @param structureId   The structure id.
     * @param containerId  The container id.
     * @param contentId     The content id.
     * @param data The data.
     * @throws PwException the pw exception
     *
     * @deprecated Use {@link #updateContent(Context, String, int, JSONObject)} instead.
     */
    @Deprecated
    public void updateContent(Context context, int structureId, String containerId, String contentId, JSONObject data) throws PwException {
        // Deprecated. This is the only update entry point that passes both containerId and
        // contentId.
        getCMEImp().updateContent(context, structureId, containerId, contentId, data);
    }

    /**
     * Deletes a content.
     *
     * @param context       The context.
     * @param contentId     The content id.
     * @param isDeletingChildren Whether to delete the children of the content.
     * @throws PwException the pw exception
     */
    public void deleteContent(Context context, String contentId, boolean isDeletingChildren) throws PwException {
        getCMEImp().deleteContent(context, contentId, isDeletingChildren);
    }

    /**
     * Deletes a content.
     *
     * @param context       The context.
     * @param contentId     The content id.
     * @param isDeletingChildren Whether to delete the children of the content.
     * @param callback      The callback to handle the results.
     */
    public void deleteContent(Context context, String contentId, boolean isDeletingChildren, Callback<Response> callback) throws PwException {
        getCMEImp().deleteContent(context, contentId, isDeletingChildren, callback);
    }

    /**
     * Deletes a content and all of its children.
     *
     * @param context       The context.
     * @param contentId     The content id.
     * @throws PwException the pw exception
     */
    public void deleteContentAllChildren(Context context, String contentId) throws PwException {
        // Separate entry point from deleteContent. It does not take the isDeletingChildren flag.
        getCMEImp().deleteContentAllChildren(context, contentId);
    }
}
