/*
 * Screen for one book-store sub-category, opened with a category name, an identifier and a source
 * flag as intent extras. onCreate fills a shared bind account from stored credentials, wires the
 * title bar and adds the channel fragment for the identifier. The search button overlays a search
 * fragment and slides the content up; closeSearch undoes both, and the back key calls it while
 * isSearching is set. Book taps from either fragment go to bookClickedHandler, which acts on the
 * book's state: it prompts for paid books, sets up and starts free downloads, and stops, resumes,
 * unzips or opens the rest.
 */
package cn.pelnevo.activity.addsub;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.pelnevo.activity.BookSearchFragment;
import cn.pelnevo.activity.BookStoreChannelFragment;
import cn.pelnevo.activity.R;
import cn.pelnevo.custom_control.TitleBarForBookStore;
import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;
import cn.pelnevo.toolutils.DataUtils;

import com.elmelix.hypermedia.dreambookplayer.DBPlayerTest;

import java.io.File;

/**
 * 子分类书店界面.
 */
public class SubBookStoreActivity extends FragmentActivity {
    private static final String TAG = SubBookStoreActivity.class.getSimpleName();

    /**
     * 登录网络请求的index.
     */
    private final DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForLogin = new DomainBeanNetworkEngineSingleton.NetRequestIndex();
    /**
     * 绑定账户.
     */
    private final LogonNetRespondBean bindAccount = new LogonNetRespondBean();

    /**
     * 书店频道Fragment.
     */
    private BookStoreChannelFragment fragment;
    /**
     * 搜索Fragment.
     */
    private BookSearchFragment searchFragment;

    /**
     * Read from the sourceFlag extra in onCreate; it is true when the extra is absent.
     */
    public boolean isSimple = true;

    /**
     * 是否正在搜索.
     */
    private boolean isSearching = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_book_store_layout);

        //获取Intent传值
        Intent intent = getIntent();
        // getStringExtra yields null for a missing extra, and that null then reaches the title bar
        // or the fragment arguments.
        String categoryname = intent.getStringExtra("categoryname");
        String identifier = intent.getStringExtra("identifier");
        isSimple = getIntent().getBooleanExtra("sourceFlag",true);
        {
            // 初始化绑定账户
            bindAccount.setUser_name(DataUtils.getUsername(this));
            bindAccount.setUser_password(DataUtils.getPassword(this));
        }

        //设置Titlebar
        TitleBarForBookStore titleBarForBookStore = (TitleBarForBookStore) findViewById(R.id.titlebar);
        titleBarForBookStore.setTitle(categoryname);
        titleBarForBookStore.setOnButtonClickListener(new TitleBarForBookStore.OnButtonClickListener() {
            @Override
            public void OnSearchButtonClicked() {
                // From here on the back key goes to closeSearch. searchLayout stays unclickable
                // until the closing animation in closeSearch ends.
                isSearching = true;
                findViewById(R.id.searchLayout).setClickable(false);
                // A new search fragment is made on every open. closeSearch removes whichever
                // instance this field last points to.
                searchFragment = new BookSearchFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("type", BookSearchFragment.SearchTypeEnum.BookStore);
                bundle.putSerializable("bindAccount",bindAccount);
                searchFragment.setArguments(bundle);

                searchFragment.setOnHandlerBookListener(new BookSearchFragment.OnHandlerListener() {
                    @Override
                    public void onClose() {
                        closeSearch();
                    }

                    @Override
                    public void onBookClicked(Book book) {
                        bookClickedHandler(book);
                    }
                });
                // The search fragment is added through the platform fragment manager, while the
                // channel fragment below uses the support manager.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.search_view_layout_sub,searchFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();

                View contentLayout = findViewById(R.id.content_parent_store_layout);
                // Moves the content up by the title bar height plus 3 pixels. For example, a
                // 120-pixel title bar gives a translationY of -123.
                ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", -(findViewById(R.id.titlebar).getHeight() + 3));
                animator.start();
            }

            @Override
            public void OnRefreshButtonClicked() {
                // fragment is assigned later in onCreate, before any click can be delivered.
                fragment.refresh();
            }

            @Override
            public void OnBackButtonClicked() {
                finish();
            }
        });

        //向Fragment中传参数
        Bundle bundle = new Bundle();
        bundle.putString("identifier", identifier);
        bundle.putSerializable("bindAccount", bindAccount);
        // Fragment.instantiate sets the bundle as the fragment's arguments, which is how the
        // identifier and the account reach it.
        fragment = (BookStoreChannelFragment) Fragment.instantiate(this, BookStoreChannelFragment.class.getName(), bundle);
        fragment.setOnHandlerListener(new BookStoreChannelFragment.OnHandlerListener() {
            @Override
            public void onBookClicked(Book book) {
                bookClickedHandler(book);

            }

            // Category taps from the channel fragment are ignored on this screen.
            @Override
            public void onCategoryClicked(BookCategory category) {

            }

        });
        android.support.v4.app.FragmentTransaction fragmentTransaction = SubBookStoreActivity.this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.new_bookstore_fragment_container, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    /**
     * Description: 关闭搜索.
     */
    private void closeSearch () {
        // Cleared first, so the back key goes back to normal handling while the fade and the
        // animation are still running.
        isSearching = false;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // This requires an earlier search open, since searchFragment is only assigned there.
        fragmentTransaction.remove(searchFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        View contentLayout = findViewById(R.id.content_parent_store_layout);
        // Animates the content back to its resting offset of 0. Only the end callback is used, and
        // it makes searchLayout clickable again once the content is back in place.
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY",0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.searchLayout).setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        // 搜索打开时, 按返回键先关闭搜索.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSearching) {
            this.closeSearch();
            returnValue = false;
        } else {
            returnValue = super.onKeyDown(keyCode, event);
        }

        return returnValue;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Description: 判断图书下载类型并相应的进行处理(点击页面).
     */
    private void bookClickedHandler (Book book) {
        //1.获取下载路径
        BookInfo bookInfo = book.getInfo();

        // Each tap moves the book one step based on its current state. bookInfo supplies the
        // content id and the download path that the free and paused cases need.
        switch (book.getState()) {
            case kBookStateEnum_Unpaid: {// 未付费书籍点击后的提示

                // Paid books are not handled here. The dialog only asks the user to pick a free
                // book, and its button has no listener, so it just dismisses.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.create();
                alertDialog.setTitle("提示");
                alertDialog.setMessage("暂不支持付费功能，请下载免费书籍");
                alertDialog.setPositiveButton("确认", null);
                alertDialog.show();
            }
            break;
            case kBookStateEnum_Free: {
                // 创建图书保存目录, 失败则提示
                File bookOneSavePathDir = new File(book.bookSaveDirPath());
                // exists is checked first, so an existing folder is reused. Only when the folder
                // is missing and mkdir fails does the toast show, and the break then skips every
                // later step, so no file entry, shelf entry or download is created.
                if (!bookOneSavePathDir.exists() && !bookOneSavePathDir.mkdir()) {
                    Toast.makeText(this, "内存不足，请稍后再试!", Toast.LENGTH_SHORT).show();
                    break;
                }

                //----------------------------------------
                //2.创建文件
                // 创建book对应的BookFile, 并同步最新图书文件列表到磁盘
                BookFile rootBookFile = GlobalDataCacheForMemorySingleton.INSTANCE.getRootDirectory();
                BookFile downloadBookFile = BookFile.createFileWithContentID(bookInfo.getContent_id());
                // Inserting at index 0 puts the new entry first in the root list. The whole root
                // tree is then written to disk right away.
                rootBookFile.getListFiles().add(0, downloadBookFile);
                GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(rootBookFile);

                //----------------------------------------
                // 3. 添加图书到我的书架
                GlobalDataCacheForMemorySingleton.INSTANCE.getLocalBookList().addBook(book);

                // 4. 开始下载图书
                book.startDownloadBook(new Book.NoSpaceListener() {
                    @Override
                    public void noSpace(String errMsg) {//没有空间,Toast
                        Toast.makeText(SubBookStoreActivity.this,errMsg == null ? "空间不足,请清理" : errMsg,Toast.LENGTH_LONG).show();
                    }
                }, "https://downloads.example/" + bookInfo.getDownload_path());

                // 保存数据变动到本地
                GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(book);
            }
            break;
            // Waiting and active downloads both fall through to the same stop call.
            case kBookStateEnum_WaitForDownload: //等待下载,停止下载
            case kBookStateEnum_Downloading: { //停止图书下载
                book.stopDownloadBook();
            }
            break;
            case kBookStateEnum_Pause: {//继续下载
                // Resumes with the same URL built as in the free case, but skips the folder,
                // file-entry and shelf steps.
                book.startDownloadBook(new Book.NoSpaceListener() {
                    @Override
                    public void noSpace(String errMsg) {
                        //没有空间,Toast
                        Toast.makeText(SubBookStoreActivity.this,errMsg == null ? "空间不足,请清理" : errMsg,Toast.LENGTH_LONG).show();
                    }
                }, "https://downloads.example/" + bookInfo.getDownload_path());
            }
            break;
            case kBookStateEnum_NotInstalled: { // 点击图标即可解压缩
                book.unzipBook();
            }
            break;
            case kBookStateEnum_Installed: {//已下载,打开
                // 点击图标即可打开
                String openThisBookContentRootPath = book.bookSaveDirPath();
                // Installed books open from their save folder, the same path the free case
                // creates.
                this.openThisBookByPath(openThisBookContentRootPath);
            }
            break;
            default:
                break;
        }
    }
    /**点击事件*/
    public void onClickForNothing(View v){

    }

    /**
     * 根据当前书籍路径来打开书籍.
     */
    private void openThisBookByPath(String openThisBookContentRootPath) {
        // Only the folder's existence is checked. If it is gone, the user is told to delete the
        // book and download it again; otherwise the player activity starts with the path as the
        // content_root_path extra.
        File checkFile = new File(openThisBookContentRootPath);
        if (!checkFile.exists()) {
            Toast.makeText(this, "书籍资源文件已损坏, 请删除书籍文件后重新下载.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, DBPlayerTest.class);
            intent.putExtra("content_root_path", openThisBookContentRootPath);
            this.startActivity(intent);
        }
    }

}
